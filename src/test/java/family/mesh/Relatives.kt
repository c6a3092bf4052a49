package family.mesh

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.DisplayMessage
import family.mesh.data.MessageRepository
import family.mesh.data.RouteAttemptEntity
import family.mesh.model.RouteKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Gives Robolectric's active network the Internet capability that ServerTransport checks, or takes it away. */
fun setInternet(on: Boolean) {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Phones of one family: the first creates it, the others join by its invite link; all know each other's devices. */
fun relatives(vararg names: String): List<Device> {
    setInternet(true)
    val phones = names.map { Device(it).apply { signUp("$it.${System.nanoTime()}@example.org", it) } }
    val owner = phones.first()
    owner.main.createFamily("Family")
    waitFor { owner.session().familyId != null }
    owner.main.createInvite()
    waitFor { owner.main.state.value.inviteLink != null }
    phones.drop(1).forEach { it.main.joinFamily(owner.main.state.value.inviteLink!!); waitFor { it.session().familyId != null } }
    phones.forEach { phone -> phone.main.syncFamily(); waitFor { phone.main.state.value.devices.size == phones.size - 1 } }
    return phones
}

val Device.deviceId get() = session().deviceId
val Device.userId get() = session().userId!!
val Device.repo get() = main.field<MessageRepository>()
/** Runs [block] off the main thread while the main looper keeps turning, and returns its result. */
fun <T> idling(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor { job.isCompleted }
    return runBlocking { job.await() }
}

fun Device.poll() = idling { app.incomingEnvelopeProcessor.pollNow() }

/** Polls until [done] holds: a send shows in the sender's chat before its routes have run. */
fun Device.pollUntil(done: () -> Boolean) = waitFor { poll(); done() }
fun Device.deviceOf(other: Device): DeviceKeyEntity = main.state.value.devices.first { it.deviceId == other.deviceId }
fun Device.messagesOf(conversationId: String): List<DisplayMessage> = idling { repo.messages(conversationId).first() }
fun Device.attempts(envelopeId: String): List<RouteAttemptEntity> = main.state.value.routeAttempts.filter { it.messageId == envelopeId }
/** The attempt over [route], once recorded: a sender records it after the send, so a receiver may have the message first. */
fun Device.attempt(envelopeId: String, route: RouteKind): RouteAttemptEntity {
    waitFor { attempts(envelopeId).any { it.route == route } }
    return attempts(envelopeId).single { it.route == route }
}

/** Opens the chat with [other]'s device and waits until it is the active chat. */
fun Device.chatWith(other: Device) {
    main.openChat(deviceOf(other))
    waitFor { main.activeChat.value != null }
}

/** Sends a text in the open chat and returns its message row. */
fun Device.say(text: String): DisplayMessage {
    main.sendText(text)
    waitFor { main.chatMessages.value.any { it.body == text } }
    return main.chatMessages.value.last { it.body == text }
}
