/*
 * Streams mono 48 kHz voice as Opus. encodeMicrophone records from the microphone, encodes with a
 * platform MediaCodec and writes each packet to an OutputStream as a 4-byte big-endian length
 * followed by its bytes. decodeToSpeaker reads that same framing back, decodes it and plays the
 * PCM through an AudioTrack. Both block their calling thread and release the codec, the audio
 * device and the stream they were given on return. Codec-config output is never written, so the
 * decoder builds its own Opus header.
 */
package family.mesh.voice

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OpusStreamCodec @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Creates and releases an Opus encoder, returning true when that succeeds; a failure reaches
     * the caller as the exception thrown by createEncoderByType, not as false.
     */
    fun encoderAvailable(): Boolean {
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        encoder.release()
        return true
    }

    /**
     * Runs until another thread clears running; the flag is read once per pass, so stopping can
     * lag by one blocking read plus up to a 10 ms wait for an input buffer.
     */
    fun encodeMicrophone(output: OutputStream, running: AtomicBoolean) {
        check(
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        ) { "Microphone permission is required" }
        // getMinBufferSize returns a negative error code for an unsupported format, which the
        // check below turns into an IllegalStateException.
        val inputSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        check(inputSize > 0) { "Audio input is unavailable" }
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            inputSize * 2
        )
        // The try/finally has not started yet, so a failed encoder creation must itself release
        // the recorder and close output before rethrowing.
        val encoder = runCatching { MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS) }
            .onFailure { record.release(); output.close() }.getOrThrow()
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            SAMPLE_RATE,
            CHANNELS
        ).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize)
        }
        val writer = DataOutputStream(output)
        val bufferInfo = MediaCodec.BufferInfo()
        var timestampUs = 0L
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            record.startRecording()
            while (running.get()) {
                val inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                if (inputIndex >= 0) {
                    val input = encoder.getInputBuffer(inputIndex) ?: continue
                    input.clear()
                    val read = record.read(input, input.remaining())
                    if (read > 0) {
                        encoder.queueInputBuffer(inputIndex, 0, read, timestampUs, 0)
                        // Timestamps follow the bytes actually read: 16-bit mono is 2 bytes per
                        // sample, so 1,920 bytes are 960 samples and 1,920 * 1,000,000 / 96,000
                        // adds 20,000 us.
                        timestampUs += read * 1_000_000L / (SAMPLE_RATE * CHANNELS * 2L)
                    }
                }
                // Draining after every pass frees output buffers so the encoder keeps accepting
                // input, and packets reach the stream as soon as they are produced.
                drainEncoder(encoder, bufferInfo, writer)
            }
            // End of stream is an empty buffer carrying the final timestamp, sent only if an input
            // buffer frees up within 10 ms.
            val inputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (inputIndex >= 0) encoder.queueInputBuffer(
                inputIndex,
                0,
                0,
                timestampUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            )
            // Ten non-blocking drains collect what the encoder has already finished; output it
            // produces after them is not written.
            repeat(10) { drainEncoder(encoder, bufferInfo, writer) }
        } finally {
            // stop can throw if recording or the encoder never started; runCatching keeps the
            // release and close steps running.
            runCatching { record.stop() }
            record.release()
            runCatching { encoder.stop() }
            encoder.release()
            writer.flush()
            output.close()
        }
    }

    /**
     * Returns once the decoder signals end of stream, once 100 final drain passes run out, or on
     * an exception.
     */
    fun decodeToSpeaker(input: InputStream) {
        val decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            SAMPLE_RATE,
            CHANNELS
        ).apply {
            // The encoder's config buffers are never sent, so the decoder is primed with a fixed
            // identification header plus codec delay and seek pre-roll as 8-byte native-order
            // longs in nanoseconds.
            setByteBuffer("csd-0", ByteBuffer.wrap(OPUS_IDENTIFICATION_HEADER))
            setByteBuffer("csd-1", nativeLongBuffer(0L))
            setByteBuffer("csd-2", nativeLongBuffer(OPUS_SEEK_PRE_ROLL_NS))
        }
        decoder.configure(format, null, null, 0)
        decoder.start()
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(
                AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                ) * 2
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        val reader = DataInputStream(input)
        val bufferInfo = MediaCodec.BufferInfo()
        var timestampUs = 0L
        track.play()
        try {
            while (true) {
                // Running out of data exactly at a length prefix ends the stream normally; EOF
                // inside a packet escapes from readFully as an EOFException.
                val size = try { reader.readInt() } catch (eof: EOFException) { break }
                // Lengths outside 1..65,536 bytes, such as 0 or a negative int from corrupt input,
                // abort decoding before any allocation.
                if (size !in 1..65_536) throw SecurityException("Invalid Opus stream frame")
                val packet = ByteArray(size)
                reader.readFully(packet)
                var inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                // While every input buffer is busy, playing pending output is what frees one, so
                // the loop alternates draining and retrying.
                while (inputIndex < 0) {
                    drainDecoder(decoder, bufferInfo, track, TIMEOUT_US)
                    inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                }
                decoder.getInputBuffer(inputIndex)?.apply { clear(); put(packet) }
                decoder.queueInputBuffer(inputIndex, 0, size, timestampUs, 0)
                // Each packet is stamped 20 ms after the previous one, whatever its actual
                // duration.
                timestampUs += FRAME_US
                drainDecoder(decoder, bufferInfo, track, 0)
            }
            var endIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
            while (endIndex < 0) {
                drainDecoder(decoder, bufferInfo, track, TIMEOUT_US)
                endIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
            }
            decoder.queueInputBuffer(
                endIndex,
                0,
                0,
                timestampUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            )
            // Bounded wait for end-of-stream output: at most 100 passes, each ending after a 10 ms
            // dequeue finds nothing ready.
            for (attempt in 0 until 100) {
                if (drainDecoder(decoder, bufferInfo, track, TIMEOUT_US)) break
            }
        } finally {
            runCatching { track.stop() }
            track.release()
            runCatching { decoder.stop() }
            runCatching { decoder.release() }
            input.close()
        }
    }

    private fun nativeLongBuffer(value: Long): ByteBuffer =
        ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).apply {
            putLong(value)
            flip()
        }

    /**
     * Non-blocking: returns as soon as dequeueOutputBuffer gives a negative index, which includes
     * format-change and try-again codes; config and empty buffers are released unwritten.
     */
    private fun drainEncoder(
        encoder: MediaCodec,
        bufferInfo: MediaCodec.BufferInfo,
        output: DataOutputStream
    ) {
        while (true) {
            val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)
            if (outputIndex < 0) return
            if (bufferInfo.size > 0 &&
                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
            ) {
                val encoded = encoder.getOutputBuffer(outputIndex) ?: return
                encoded.position(bufferInfo.offset)
                encoded.limit(bufferInfo.offset + bufferInfo.size)
                val bytes = ByteArray(bufferInfo.size)
                encoded.get(bytes)
                output.writeInt(bytes.size)
                output.write(bytes)
            }
            encoder.releaseOutputBuffer(outputIndex, false)
        }
    }

    /**
     * Returns true once the buffer flagged end of stream has been played and released, false when
     * nothing is ready within timeoutUs.
     */
    private fun drainDecoder(
        decoder: MediaCodec,
        bufferInfo: MediaCodec.BufferInfo,
        track: AudioTrack,
        timeoutUs: Long
    ): Boolean {
        while (true) {
            val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs)
            if (outputIndex < 0) return false
            if (bufferInfo.size > 0) {
                val decoded = decoder.getOutputBuffer(outputIndex) ?: return false
                decoded.position(bufferInfo.offset)
                decoded.limit(bufferInfo.offset + bufferInfo.size)
                val pcm = ByteArray(bufferInfo.size)
                decoded.get(pcm)
                // WRITE_BLOCKING makes decoding wait for playback, so the speaker's pace throttles
                // the whole read loop.
                track.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
            }
            decoder.releaseOutputBuffer(outputIndex, false)
            // The flag is checked after release so the last buffer's PCM is played and its index
            // returned before reporting end of stream.
            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
        }
    }

    companion object {
        private const val SAMPLE_RATE = 48_000
        private const val CHANNELS = 1
        private const val BIT_RATE = 24_000
        private const val FRAME_US = 20_000L
        private const val TIMEOUT_US = 10_000L
        private const val OPUS_SEEK_PRE_ROLL_NS = 80_000_000L

        // OpusHead identification header for one mono stream at 48 kHz.
        private val OPUS_IDENTIFICATION_HEADER = byteArrayOf(
            'O'.code.toByte(),
            'p'.code.toByte(),
            'u'.code.toByte(),
            's'.code.toByte(),
            'H'.code.toByte(),
            'e'.code.toByte(),
            'a'.code.toByte(),
            'd'.code.toByte(),
            1, // version
            CHANNELS.toByte(),
            0,
            0, // pre-skip
            0x80.toByte(),
            0xBB.toByte(),
            0,
            0, // 48 kHz
            0,
            0, // output gain
            0 // channel mapping family
        )
    }
}
