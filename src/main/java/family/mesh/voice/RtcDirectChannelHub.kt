/*
 * Keeps one sending channel per device and a Link observer for each registered DataChannel, and
 * turns each send into a request and acknowledge exchange. sendEnvelope and sendAttachment put a
 * PendingAck under the message id, write their frames, and suspend until one of three things
 * happens: the peer's ACK frame completes the wait, unregister fails it, or the timeout passes. On
 * the receiving side, each Link decodes text frames, forwards envelopes to incomingEnvelopes, and
 * collects attachment chunks up to the announced size. It then checks their SHA-256, stores them
 * and answers with an ACK frame. When no usable channel exists, connectionRequests asks for one to
 * be negotiated.
 */
package family.mesh.voice

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.webrtc.DataChannel

/**
 * The direct data channels to other devices, by device id. A channel carries JSON text frames
 * (an envelope, an attachment header, an acknowledgement) and binary frames holding the bytes of
 * the attachment announced by the last header. Every envelope and attachment is acknowledged by
 * the receiving hub once it has been handed on (envelopes) or stored (attachments).
 */
@Singleton
class RtcDirectChannelHub @Inject constructor(
    private val attachmentStore: DirectAttachmentStore,
) {
    /**
     * Maps a device id to the channel that sends go on. links holds every registered channel, so a
     * device can have several receiving channels but only one here.
     */
    private val channels = ConcurrentHashMap<String, DataChannel>()
    private val links = ConcurrentHashMap<DataChannel, Link>()
    /**
     * Keyed by message id alone. awaitAck puts its entry in before sending and afterward removes
     * only that same entry.
     */
    private val pendingAcks = ConcurrentHashMap<String, PendingAck>()
    /**
     * ignoreUnknownKeys lets a frame that has fields Frame lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * With no collector, or with 16 requests already buffered for a slow one, tryEmit drops the
     * request and nothing retries it.
     */
    private val _connectionRequests = MutableSharedFlow<DirectConnectionRequest>(extraBufferCapacity = 16)
    /** Collected by WebRtcCallManager, which negotiates the channel. */
    val connectionRequests: SharedFlow<DirectConnectionRequest> = _connectionRequests.asSharedFlow()

    /**
     * UNLIMITED capacity means trySend in onMessage never fails for lack of room.
     */
    private val received = Channel<IncomingRtcEnvelope>(Channel.UNLIMITED)
    /** Envelopes received over any channel; kept until collected, each delivered once. */
    val incomingEnvelopes: Flow<IncomingRtcEnvelope> = received.receiveAsFlow()

    fun hasOpenChannel(deviceId: String): Boolean = channels[deviceId]?.state() == DataChannel.State.OPEN

    /** Asked only when no channel to the device is open or still opening. */
    fun requestConnection(recipientDeviceId: String, familyId: String, groupId: String?) {
        val state = channels[recipientDeviceId]?.state()
        // CONNECTING counts as well, so repeated sends while negotiation is running raise no
        // duplicate requests.
        if (state == DataChannel.State.OPEN || state == DataChannel.State.CONNECTING) return
        _connectionRequests.tryEmit(DirectConnectionRequest(recipientDeviceId, familyId, groupId))
    }

    /** The newest channel registered for a device is the one sent on; all registered ones receive. */
    fun register(deviceId: String, channel: DataChannel) {
        val link = Link(deviceId, channel)
        // A channel that is already registered keeps its first Link and observer and does not
        // become the send channel again.
        if (links.putIfAbsent(channel, link) != null) return
        channels[deviceId] = channel
        channel.registerObserver(link)
    }

    fun unregister(channel: DataChannel) {
        val link = links.remove(channel) ?: return
        channel.unregisterObserver()
        // Removes the channel only if it is still the device's send channel, then promotes another
        // open channel registered for the same device, if there is one.
        if (channels.remove(link.deviceId, channel)) {
            links.values.firstOrNull { it.deviceId == link.deviceId && it.channel.state() == DataChannel.State.OPEN }
                ?.let { channels.putIfAbsent(link.deviceId, it.channel) }
        }
        // Fails every wait still pending on this channel at once, rather than leaving it to its
        // timeout.
        pendingAcks.values.filter { it.channel === channel }
            .forEach { it.result.complete(Result.failure(IllegalStateException("Direct WebRTC channel closed"))) }
    }

    suspend fun sendEnvelope(
        recipientDeviceId: String,
        envelopeId: String,
        encodedEnvelope: String,
        connectIfNeeded: Boolean,
        familyId: String,
        groupId: String?,
    ): Result<Unit> {
        // A registered channel that is not yet open, or no longer open, counts as absent.
        val channel = channels[recipientDeviceId]?.takeIf { it.state() == DataChannel.State.OPEN }
        if (channel == null) {
            if (connectIfNeeded) requestConnection(recipientDeviceId, familyId, groupId)
            return Result.failure(IllegalStateException("Direct WebRTC channel is not open"))
        }
        // The envelope id is also the ack key, and the peer echoes it back in its ACK frame.
        return awaitAck(channel, envelopeId, ENVELOPE_ACK_TIMEOUT_MILLIS) {
            sendFrame(channel, Frame(ENVELOPE, envelopeId, envelope = encodedEnvelope))
        }
    }

    /** Sends already encrypted attachment bytes; the peer keeps them in its DirectAttachmentStore. */
    suspend fun sendAttachment(deviceId: String, attachmentId: String, bytes: ByteArray, sha256: String): Result<Unit> {
        val channel = channels[deviceId]?.takeIf { it.state() == DataChannel.State.OPEN }
            ?: return Result.failure(IllegalStateException("Direct WebRTC channel is not open"))
        // The Link owns the channel's send mutex. A channel removed between the two lookups is
        // reported as closed.
        val link = links[channel] ?: return Result.failure(IllegalStateException("Direct WebRTC channel closed"))
        return awaitAck(channel, attachmentId, ATTACHMENT_ACK_TIMEOUT_MILLIS) {
            // One attachment at a time per channel, so its chunks follow its own header.
            link.sending.withLock {
                // The header goes first, then chunks of at most CHUNK_BYTES. all stops at the
                // first refused send. For example, 150000 bytes go at offsets 0, 65536 and 131072,
                // and the last chunk is 18928 bytes.
                sendFrame(channel, Frame(ATTACHMENT, attachmentId, sha256 = sha256, size = bytes.size)) &&
                    (bytes.indices step CHUNK_BYTES).all { offset ->
                        val length = minOf(CHUNK_BYTES, bytes.size - offset)
                        channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes, offset, length), true))
                    }
            }
        }
    }

    private suspend fun awaitAck(
        channel: DataChannel,
        id: String,
        timeoutMillis: Long,
        send: suspend () -> Boolean,
    ): Result<Unit> {
        val pending = PendingAck(channel)
        // The entry is put in before sending, so an ACK that arrives before the await starts still
        // completes the deferred.
        pendingAcks[id] = pending
        try {
            if (!send()) return Result.failure(IllegalStateException("Direct WebRTC channel refused the message"))
            // The timeout is counted only after send() returns, so time spent waiting for the
            // mutex and writing chunks is not part of it.
            return withTimeoutOrNull(timeoutMillis) { pending.result.await() }
                ?: Result.failure(IllegalStateException("Direct WebRTC delivery was not acknowledged"))
        } finally {
            // The two-argument remove leaves alone an entry that a later send with the same id has
            // put in.
            pendingAcks.remove(id, pending)
        }
    }

    private fun sendFrame(channel: DataChannel, frame: Frame): Boolean {
        val text = json.encodeToString(Frame.serializer(), frame).encodeToByteArray()
        // Text frames go with binary set to false, and the receiver tells them apart from
        // attachment chunks by that flag alone.
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(text), false))
    }

    private inner class Link(val deviceId: String, val channel: DataChannel) : DataChannel.Observer {
        val sending = Mutex()
        /**
         * The attachment now being received. Binary chunks that arrive while none is announced are
         * dropped.
         */
        private var incoming: IncomingAttachment? = null

        override fun onBufferedAmountChange(previousAmount: Long) = Unit

        override fun onStateChange() {
            if (channel.state() == DataChannel.State.CLOSED) unregister(channel)
        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
            if (buffer.binary) {
                val attachment = incoming ?: return
                attachment.bytes.write(bytes)
                // Finishes on the chunk that brings the total to the announced size or past it.
                if (attachment.bytes.size() >= attachment.size) finish(attachment)
                return
            }
            // Undecodable text is ignored without an ACK, so the sender waits out its timeout.
            val frame = runCatching { json.decodeFromString(Frame.serializer(), bytes.decodeToString()) }.getOrNull() ?: return
            when (frame.type) {
                ENVELOPE -> {
                    // An envelope frame without an envelope field gets no ACK.
                    frame.envelope ?: return
                    received.trySend(IncomingRtcEnvelope(deviceId, frame.envelope, channel))
                    // The ACK goes out once the envelope is queued for incomingEnvelopes, before
                    // anyone has collected it.
                    sendFrame(channel, Frame(ACK, frame.id, ok = true))
                }
                // A new header replaces any attachment still in progress. A missing sha256 becomes
                // empty and a missing size becomes 0.
                ATTACHMENT -> IncomingAttachment(frame.id, frame.sha256.orEmpty(), frame.size ?: 0).let {
                    incoming = it
                    // A size of zero or less finishes at once and hashes no bytes.
                    if (it.size <= 0) finish(it)
                }
                // An ACK whose id has no waiter, such as one arriving after a timeout, is ignored.
                // Completing a deferred that is already complete does nothing.
                ACK -> pendingAcks[frame.id]?.result?.complete(
                    if (frame.ok == true) Result.success(Unit)
                    else Result.failure(IllegalStateException(frame.error ?: "Direct WebRTC delivery was refused"))
                )
            }
        }

        private fun finish(attachment: IncomingAttachment) {
            incoming = null
            val bytes = attachment.bytes.toByteArray()
            // Lower-case hex of the digest, compared with the header's value ignoring case.
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val stored = runCatching {
                require(digest.equals(attachment.sha256, ignoreCase = true)) { "Direct attachment checksum mismatch" }
                attachmentStore.put(attachment.id, bytes)
            }
            // A checksum mismatch and a store failure both give a failed ACK carrying the
            // exception message, which the sender's awaitAck returns as its failure.
            sendFrame(channel, Frame(ACK, attachment.id, ok = stored.isSuccess, error = stored.exceptionOrNull()?.message))
        }
    }

    private class IncomingAttachment(val id: String, val sha256: String, val size: Int) {
        val bytes = ByteArrayOutputStream()
    }

    private class PendingAck(val channel: DataChannel) {
        val result = CompletableDeferred<Result<Unit>>()
    }

    @Serializable
    private data class Frame(
        val type: String,
        val id: String,
        val envelope: String? = null,
        val sha256: String? = null,
        val size: Int? = null,
        val ok: Boolean? = null,
        val error: String? = null,
    )

    private companion object {
        const val ENVELOPE = "envelope"
        const val ATTACHMENT = "attachment"
        const val ACK = "ack"
        /**
         * The largest payload of one binary frame, 64 KiB.
         */
        const val CHUNK_BYTES = 64 * 1024
        /**
         * An envelope ack is waited for 15 s and an attachment ack for 60 s, both counted from the
         * end of sending.
         */
        const val ENVELOPE_ACK_TIMEOUT_MILLIS = 15_000L
        const val ATTACHMENT_ACK_TIMEOUT_MILLIS = 60_000L
    }
}
