/*
 * Plays a reply, an edit, a delete and a clear between two relatives. Each change made on Anna's
 * phone is checked first in her own list and then, after polling, on Boris's. The conversation id
 * read from Anna's chat is used on Boris's side too, so both phones name it alike. Clearing is
 * local: Anna loses the conversation and its rows, while Boris keeps both messages.
 */
package family.mesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J6EditDeleteTest {
    @Test
    fun replyEditDeleteReachTheOtherPhoneAndClearEmptiesTheChat() {
        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        val original = anna.say("Купи хлеб")
        val chat = anna.main.activeChat.value!!.conversation.id

        boris.pollUntil { boris.messagesOf(chat).isNotEmpty() }
        boris.chatWith(anna)
        waitFor { boris.main.chatMessages.value.size == 1 }
        // The reply's replyToId must survive the trip, as Anna's copy shows below.
        boris.main.sendText("Какой?", replyToId = original.id)
        waitFor { boris.main.chatMessages.value.size == 2 }
        anna.pollUntil { anna.main.chatMessages.value.any { it.body == "Какой?" } }
        assertEquals(original.id, anna.main.chatMessages.value.single { it.body == "Какой?" }.replyToId)

        anna.main.editMessage(original, "  ") // a blank edit is ignored
        anna.main.editMessage(original, "Купи чёрный хлеб")
        waitFor { anna.main.chatMessages.value.first { it.id == original.id }.body == "Купи чёрный хлеб" }
        boris.pollUntil { boris.main.chatMessages.value.first { it.id == original.id }.body == "Купи чёрный хлеб" }

        anna.main.deleteMessage(original)
        waitFor { anna.main.chatMessages.value.first { it.id == original.id }.isDeleted }
        boris.pollUntil { boris.main.chatMessages.value.first { it.id == original.id }.isDeleted }
        // A deleted message keeps its row, and its body is replaced by the deletion text.
        assertEquals("Сообщение удалено", boris.main.chatMessages.value.first { it.id == original.id }.body)

        anna.main.clearConversation()
        waitFor { anna.main.activeChat.value == null && anna.main.state.value.conversations.none { it.id == chat } }
        assertTrue(anna.messagesOf(chat).isEmpty())
        assertEquals(2, boris.main.chatMessages.value.size)
        assertNull(anna.main.state.value.notice)
    }
}
