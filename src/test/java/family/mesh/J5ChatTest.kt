package family.mesh

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import family.mesh.model.DeliveryState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J5ChatTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun textReachesTheOtherPhoneWithUnreadNotificationAndDeliveryState() {
        setInternet(true)
        rule.signUp("Boris", "boris@example.org")
        rule.waitText("Семья")
        rule.onNodeWithText("Семья").performClick()
        rule.onNodeWithText("Название").performTextInput("Petrovs")
        rule.onNodeWithText("Создать пространство").performClick()
        rule.waitText("Добавить участника")
        rule.onNodeWithText("Добавить участника").performClick()
        rule.waitText("https://invites.example/invite/")
        val link = rule.onAllNodesWithText("https://invites.example/invite/", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text

        val anna = Device("anna")
        anna.signUp("anna@example.org", "Anna")
        anna.main.joinFamily(link)
        waitFor { anna.session().familyId != null }
        anna.main.syncFamily()
        waitFor { anna.main.state.value.devices.size == 1 }
        anna.main.chatWith(anna.main.state.value.devices.single())
        anna.main.sendText("   ") // a blank message is not sent
        val sent = anna.say("Ужин готов")
        assertEquals(1, anna.main.chatMessages.value.size)

        // Boris's app is in the foreground with no chat open: the message arrives, is counted and notified.
        rule.onNodeWithText("Обновить").performClick()
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        val note = notifications.allNotifications.single().extras
        assertEquals("Anna", note.getString(Notification.EXTRA_TITLE))
        assertEquals("Ужин готов", note.getCharSequence(Notification.EXTRA_TEXT).toString())
        rule.onNodeWithText("Чаты").performClick()
        rule.waitText("Защищённый личный чат")
        assertTrue(rule.hasText("Anna"))
        assertEquals(1, rule.onAllNodesWithText("1").fetchSemanticsNodes().size)
        rule.onNodeWithText("Anna").performClick()
        rule.waitText("Ужин готов")

        // Boris's receipt comes back to Anna.
        anna.poll()
        waitFor { anna.main.chatMessages.value.single().deliveryState == DeliveryState.DELIVERED }
        assertEquals(sent.id, anna.main.chatMessages.value.single().id)
    }
}

private fun family.mesh.ui.MainViewModel.chatWith(device: family.mesh.data.DeviceKeyEntity) {
    openChat(device)
    waitFor { activeChat.value != null }
}
