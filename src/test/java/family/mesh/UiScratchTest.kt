package family.mesh

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiScratchTest {
    companion object {
        val server = family.mesh.stubserver.start(0).also {
            System.setProperty("familymesh.api.base.url", "http://127.0.0.1:${it.address.port}")
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signUpAndTabs() {
        server.address
        waitText("Регистрация")
        rule.onNodeWithText("Регистрация").performClick()
        rule.onNodeWithText("Имя").performTextInput("Anna")
        rule.onNodeWithText("Email или телефон").performTextInput("anna@example.org")
        rule.onNodeWithText("Пароль (минимум 10 символов)").performTextInput("short")
        rule.onNodeWithText("Создать защищённый профиль").performClick()
        waitText("Заполните поля; пароль — не менее 10 символов")
        rule.onNodeWithText("Пароль (минимум 10 символов)").performTextInput("1234567890")
        rule.onNodeWithText("Создать защищённый профиль").performClick()
        waitText("Ваши чаты")
        for (tab in listOf("Семья", "Карта", "Рядом", "Ещё")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
            println("=== $tab\n" + rule.onRoot().printToString().lines().filter { "Text" in it || "ContentDescription" in it }.joinToString("\n"))
        }
        rule.onNodeWithText("English").performClick()
        waitText("Settings")
        rule.onNodeWithText("Family").performClick()
        waitText("Create space")
        rule.onNodeWithText("Name").performTextInput("Ivanovs")
        rule.onNodeWithText("Create space").performClick()
        waitText("Add participant")
        rule.onNodeWithText("Add participant").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("invites.example", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitText("Ivanovs")
        println("=== family\n" + rule.onRoot().printToString())
        rule.onNodeWithText("Chats").performClick()
        rule.onNodeWithText("New group").performClick()
        rule.onNodeWithText("Group name").performTextInput("Kids")
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Group participants").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Group participants").performClick()
        rule.waitForIdle()
        println("=== group\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString())
    }
}
