/*
 * Checks the family tab. A space is created through the UI and the invite link is read off the
 * screen. A second, headless device joins with that link. After a refresh, the test checks the
 * member count line, the new member's row and device card, and the presence label.
 */
package family.mesh

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J4FamilyTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun refreshShowsMembersAndTheirDevicesWithPresence() {
        rule.signUp("Irina", "irina@example.org")
        rule.waitText("Семья")
        rule.onNodeWithText("Семья").performClick()
        rule.onNodeWithText("Название").performTextInput("Sokolovs")
        rule.onNodeWithText("Создать пространство").performClick()
        rule.waitText("Добавить участника")
        rule.onNodeWithText("Добавить участника").performClick()
        rule.waitText("https://invites.example/invite/")
        // Exactly one text node must contain the link prefix; its full text is read from the
        // semantics so the link can be passed on.
        val link = rule.onAllNodesWithText("https://invites.example/invite/", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text

        val phone = Device("phone2")
        phone.signUp("boris@example.org", "Boris")
        phone.main.joinFamily(link)
        waitFor { phone.session().familyId != null }

        // The refresh pulls the newly joined member into this screen.
        rule.onNodeWithText("Обновить").performClick()
        rule.waitText("2 участников · защищённое пространство")
        // Members show before syncFamily has stored the device keys: wait for the device card.
        rule.waitUntil(20_000) { runCatching { rule.scrollTo("В сети · защищённый обмен") }.isSuccess }
        assertEquals(2, rule.onAllNodesWithText("Boris").fetchSemanticsNodes().size) // member row and device card
        // Exactly one device card carries the online label.
        assertEquals(1, rule.onAllNodesWithText("В сети · защищённый обмен").fetchSemanticsNodes().size)
    }
}
