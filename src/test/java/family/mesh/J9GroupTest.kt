/*
 * Takes a group through its life on Anna's phone, with Boris and Vera as members. Creating the
 * group trims the title and adds the creator to the members, and a first message reaches both
 * others. Removing the creator is refused with a notice, and removing Vera keeps later messages
 * from her. Adding her back and then deleting the group clears it from Anna's active chat, her
 * groups and her conversation list.
 */
package family.mesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J9GroupTest {
    @Test
    fun groupIsCreatedMessagedChangedAndDeleted() {
        val (anna, boris, vera) = relatives("anna", "boris", "vera")
        // The title is passed with spaces and the creator is left out of the list; the asserts
        // below expect both to be handled.
        anna.main.createGroup(" Дети ", listOf(boris.userId, vera.userId))
        waitFor { anna.main.activeChat.value?.group != null }
        val group = anna.main.activeChat.value!!.group!!
        assertEquals("Дети", group.title)
        assertEquals(setOf(anna.userId, boris.userId, vera.userId), group.memberUserIds.toSet())
        anna.say("Ужин в семь")
        listOf(boris, vera).forEach { member ->
            member.pollUntil { member.main.state.value.conversations.any { it.id == group.id } }
            assertTrue(member.main.state.value.conversations.single { it.id == group.id }.isGroup)
            assertEquals(listOf("Ужин в семь"), member.messagesOf(group.id).map { it.body })
        }

        anna.main.removeGroupMember(group, anna.userId) // the creator cannot be removed
        waitFor { anna.main.state.value.notice != null }
        anna.main.removeGroupMember(group, vera.userId)
        waitFor { anna.main.activeChat.value!!.group!!.memberUserIds.size == 2 }
        anna.say("Только Борису")
        boris.pollUntil { boris.messagesOf(group.id).size == 2 }
        // A single poll is used, not pollUntil, because Vera's count must stay at 1 and there is
        // nothing to wait for.
        vera.poll()
        assertEquals(1, vera.messagesOf(group.id).size)

        anna.main.addGroupMembers(anna.main.activeChat.value!!.group!!, listOf(vera.userId))
        waitFor { anna.main.activeChat.value!!.group!!.memberUserIds.size == 3 }
        anna.main.deleteGroup(anna.main.activeChat.value!!.group!!)
        waitFor { anna.main.activeChat.value == null && anna.main.state.value.groups.isEmpty() } // state follows its sources
        waitFor { anna.main.state.value.conversations.none { it.id == group.id } }
    }
}
