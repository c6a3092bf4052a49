/*
 * Records a voice message on Anna's phone and plays it on Boris's, using the host audio set up by
 * fakeHostAudio, which counts into heard and collects playback output in played. Stopping before
 * starting must give an error notice. A real recording must arrive as a VOICE message with an
 * audio/opus attachment, and playing it must emit only the recorded samples.
 */
package family.mesh

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import family.mesh.model.MessageKind
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class J8VoiceMessageTest {
    @Test
    fun recordedVoiceArrivesAsVoiceAttachmentAndPlaysItsSamples() {
        val heard = AtomicInteger()
        val played = fakeHostAudio(heard)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)

        val (anna, boris) = relatives("anna", "boris")
        anna.chatWith(boris)
        anna.main.stopVoiceRecording() // released without having pressed record
        waitFor { anna.main.state.value.notice != null }
        assertEquals("Ошибка: Запись не запущена", anna.main.state.value.notice)

        anna.main.startVoiceRecording()
        assertTrue(anna.main.recording.value)
        waitFor { heard.get() >= 20_000 } // a moment of speech reached the recorder
        anna.main.stopVoiceRecording()
        waitFor { anna.main.chatMessages.value.any { it.kind == MessageKind.VOICE } }

        boris.pollUntil { boris.messagesOf(anna.main.activeChat.value!!.conversation.id).isNotEmpty() }
        boris.chatWith(anna)
        waitFor { boris.main.chatMessages.value.isNotEmpty() }
        val voice = boris.main.chatMessages.value.single()
        assertEquals(MessageKind.VOICE, voice.kind)
        assertEquals("audio/opus", voice.attachment!!.mediaType)
        PlayVoiceAction(boris.main::playVoice, voice).invoke()
        // Playback has ended once playingVoiceId is back to null and bytes were written. played is
        // read under its lock here and below, since playback may still be writing to it.
        waitFor { boris.main.playingVoiceId.value == null && synchronized(played) { played.size() } > 0 }
        val pcm = synchronized(played) { played.toByteArray() }
        assertTrue(pcm.size >= 960 && pcm.all { it == 42.toByte() }) // at least 10 ms of the microphone's samples, nothing else
    }
}
