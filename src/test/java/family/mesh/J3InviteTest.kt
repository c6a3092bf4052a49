/*
 * Checks joining through an invite link. The owner creates a family and an invite headlessly. The
 * app is then launched with the link as a VIEW intent, signs up a new user and shows the family.
 * The owner's sync then lists both members and keeps the OWNER role.
 */
package family.mesh

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class J3InviteTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun relativeJoinsThroughTheInviteDeepLink() {
        val owner = Device("owner")
        owner.signUp("olga@example.org", "Olga")
        // The name is padded with spaces; the later waitText for the bare name expects it trimmed.
        owner.main.createFamily("  Ivanovs ")
        waitFor { owner.session().familyId != null }
        owner.main.createInvite()
        waitFor { owner.main.state.value.inviteLink != null }
        val link = owner.main.state.value.inviteLink!!

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // use closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.signUp("Petr", "petr@example.org")
            rule.waitText("Семья")
            rule.onNodeWithText("Семья").performClick()
            rule.waitText("Ivanovs")
            // The owner's member list changes only after this sync, hence the wait that follows.
            owner.main.syncFamily()
            waitFor { owner.main.state.value.members.size == 2 }
            assertEquals(setOf("Olga", "Petr"), owner.main.state.value.members.map { it.displayName }.toSet())
            assertEquals("OWNER", owner.main.state.value.familyRole)
        }
    }
}
