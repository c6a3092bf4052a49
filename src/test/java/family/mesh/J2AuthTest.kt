/*
 * Checks sign-up validation and sign-in from a second phone. A seven-character password is refused
 * with the hint text, and the chats tab does not appear. A valid password then creates the
 * profile. A second, headless Device signs in with the same email and password and gets the same
 * display name.
 */
package family.mesh

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J2AuthTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun registersThenSignsInOnAnotherPhone() {
        // short12 has seven characters, below the ten the form requires.
        rule.signUp("Anna", "anna@example.org", password = "short12")
        rule.waitText("Заполните поля; пароль — не менее 10 символов")
        assertFalse(rule.hasText("Чаты"))

        rule.onNodeWithText("Пароль (минимум 10 символов)").performTextReplacement(PASSWORD)
        rule.onNodeWithText("Создать защищённый профиль").performClick()
        rule.waitText("Чаты")
        val phone = Device("phone2")
        phone.auth.identifier("anna@example.org"); phone.auth.password(PASSWORD); phone.auth.submit()
        // Tokens appear only after the sign-in request finishes.
        waitFor { phone.session().tokens != null }
        assertEquals("Anna", phone.session().displayName)
    }
}
