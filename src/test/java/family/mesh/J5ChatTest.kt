/*
 * Drives two phones through a first chat: Anna is a Device run through its view model, and Boris
 * is the MainActivity under the Compose rule, whose MainViewModel is looked up from the activity.
 * Anna founds a family and makes an invite, Boris signs up in the UI and joins by the link, and
 * Anna syncs so his device appears. A text Anna sends reaches Boris through his sync, which must
 * raise one notification and one unread badge before he opens the chat. Anna's poll must then mark
 * her same message row DELIVERED.
 */
package family.mesh

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ViewModelProvider
import family.mesh.ui.MainViewModel
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        val anna = Device("anna")
        anna.signUp("anna@example.org", "Anna")
        anna.main.createFamily("Petrovs")
        waitFor { anna.session().familyId != null }
        anna.main.createInvite()
        waitFor { anna.main.state.value.inviteLink != null }
        rule.signUp("Boris", "boris@example.org")
        rule.waitText("Чаты")
        // Scoped to the activity, so this returns the view model stored for that activity, which
        // the screens share.
        val boris = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        boris.joinFamily(anna.main.state.value.inviteLink!!)
        waitFor { boris.state.value.session?.familyId != null }
        anna.main.syncFamily()
        waitFor { anna.main.state.value.devices.size == 1 }
        anna.main.chatWith(anna.main.state.value.devices.single())
        anna.main.sendText("   ") // a blank message is not sent
        val sent = anna.say("Ужин готов")
        // A count of 1 here shows the blank send above added no row.
        assertEquals(1, anna.main.chatMessages.value.size)

        // Boris's app is in the foreground with no chat open: the message arrives, is counted and notified.
        boris.syncFamily()
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }
        val note = notifications.allNotifications.single().extras
        assertEquals("Anna", note.getString(Notification.EXTRA_TITLE))
        assertEquals("Ужин готов", note.getCharSequence(Notification.EXTRA_TEXT).toString())
        rule.waitText("Защищённый личный чат") // the chat list, Boris's first screen
        assertTrue(rule.hasText("Anna"))
        // Exactly one node reads 1, which is the unread count beside Anna's chat.
        assertEquals(1, rule.onAllNodesWithText("1").fetchSemanticsNodes().size)
        rule.onNodeWithText("Anna").performClick()
        rule.waitText("Ужин готов")

        // Boris's receipt comes back to Anna.
        anna.pollUntil { anna.main.chatMessages.value.single().deliveryState == DeliveryState.DELIVERED }
        // The id is the same, so the receipt updated the sent row instead of adding a new one.
        assertEquals(sent.id, anna.main.chatMessages.value.single().id)
    }
}

/**
 * Opens a chat on a bare view model and waits, because activeChat is only set after openChat
 * returns.
 */
private fun family.mesh.ui.MainViewModel.chatWith(device: family.mesh.data.DeviceKeyEntity) {
    openChat(device)
    waitFor { activeChat.value != null }
}
