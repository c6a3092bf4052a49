/*
 * Signs up through the UI, signs out from the "Ещё" tab, and checks that the sign-in screen is
 * back and the chats tab is gone.
 */
package family.mesh

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J23SignOutTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signOutReturnsToSignIn() {
        rule.signUp("Vera", "vera@example.org")
        rule.waitText("Ещё")
        rule.onNodeWithText("Ещё").performClick()
        rule.scrollAndClick("Выйти")
        rule.waitText("Регистрация")
        // The sign-in button is present alongside the registration heading.
        rule.onNodeWithText("Войти").assertExists()
        assertFalse(rule.hasText("Чаты"))
    }
}
