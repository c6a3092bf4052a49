/*
 * Signs up through the UI, opens the "Ещё" tab and switches the app language both ways. It checks
 * that labels change at once in the running activity and that the previous language's labels are
 * gone.
 */
package family.mesh

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J20LanguageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun labelsFollowTheChosenLanguageAtOnce() {
        rule.signUp("Lev", "lev@example.org")
        rule.waitText("Ещё")
        rule.onNodeWithText("Ещё").performClick()
        rule.scrollAndClick("English")
        rule.waitForIdle()
        // The Russian option is now labelled in English, so the next click uses that label.
        assertTrue(rule.hasText("Chats") && rule.hasText("App language") && rule.hasText("Russian"))
        assertFalse(rule.hasText("Чаты"))

        rule.scrollAndClick("Russian")
        rule.waitForIdle()
        assertTrue(rule.hasText("Чаты") && rule.hasText("Язык приложения"))
        assertFalse(rule.hasText("Chats"))
    }
}
