package family.mesh

import android.Manifest
import family.mesh.voice.WalkieTalkieService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J15PushToTalkTest {
    @Test
    fun holdingToTalkPlaysTheVoiceOnTheNearbyPhone() {
        val played = fakeHostAudio()

        val (ben) = relatives("ben")
        val anna = AppPhone().join(ben)
        shadowOf(anna.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val receiving = ben.app.voiceStreamCoordinator.receiving // as the application does: starts listening

        // Pressed with no phone nearby: nothing to talk to, the service stops at once.
        anna.main.startPtt()
        val alone = anna.run(WalkieTalkieService::class.java, anna.startedServices().single())
        assertTrue(shadowOf(alone.get()).isStoppedBySelf)

        // A new phone nearby whose code nobody has confirmed: it is seen, but not talked to.
        val dan = Device("dan").apply { signUp("dan@example.org", "dan") }
        anna.main.enableNearby(); dan.main.enableNearby()
        waitFor { anna.main.state.value.pendingNearbyTrusts.any { it.deviceId == dan.deviceId } }
        ben.main.enableNearby()
        waitFor { anna.main.state.value.nearbyPeers.map { it.deviceId }.containsAll(listOf(ben.deviceId, dan.deviceId)) }
        anna.main.startPtt()
        val talk = anna.run(WalkieTalkieService::class.java, anna.startedServices().single())
        waitFor { receiving.value && synchronized(played) { played.size() } > 0 }
        anna.main.stopPtt()
        talk.withIntent(anna.startedServices().single()).startCommand(0, 2)
        waitFor { !receiving.value && shadowOf(talk.get()).isStoppedBySelf }
        val pcm = synchronized(played) { played.toByteArray() }
        assertTrue(pcm.count { it == 42.toByte() } >= 960) // at least 10 ms of the microphone's samples
        assertFalse(receiving.value)
    }
}
