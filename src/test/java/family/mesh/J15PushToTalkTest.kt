package family.mesh

import android.Manifest
import android.media.MediaFormat
import family.mesh.voice.WalkieTalkieService
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(AppTestRunner::class)
class J15PushToTalkTest {
    @Test
    fun holdingToTalkPlaysTheVoiceOnTheNearbyPhone() {
        // The host's audio: the microphone hears a constant sample, the Opus codec passes bytes through, the speaker records.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
                repeat(size) { buffer.put(buffer.position() + it, 42) }
                return size
            }
        })
        val passThrough = ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough)
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, pcm, _ -> synchronized(played) { played.write(pcm) } }

        val (ben) = relatives("ben")
        val anna = AppPhone().join(ben)
        shadowOf(anna.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val receiving = ben.app.voiceStreamCoordinator.receiving // as the application does: starts listening

        // Pressed with no phone nearby: nothing to talk to, the service stops at once.
        anna.main.startPtt()
        val alone = anna.run(WalkieTalkieService::class.java, anna.startedServices().single())
        assertTrue(shadowOf(alone.get()).isStoppedBySelf)

        anna.main.enableNearby(); ben.main.enableNearby()
        waitFor { anna.main.state.value.nearbyPeers.any { it.deviceId == ben.deviceId } }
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
