package family.mesh

import android.os.Looper
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.FamilyMeshDao
import family.mesh.model.CallSignal
import family.mesh.model.CallSignalType
import family.mesh.model.CallState
import family.mesh.voice.CallSignalBus
import family.mesh.voice.IncomingCallSignal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class CallsScratchTest {
    @Test
    fun ringsOnOffer() {
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java).create().get()
        val calls = activity.calls
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallState.IDLE, calls.call.value.state)
        val db = androidx.room.Room.databaseBuilder(activity, family.mesh.data.FamilyMeshDatabase::class.java, "familymesh.db").build()
        val dao = db.dao()
        runBlocking { dao.upsertDeviceKey(DeviceKeyEntity("dev-B", "user-B", "{}", "{}", "fp", 1L, null, "Bob")) }
        println("manager constructed: ${calls.call.value}")
        // second device's offer from the stand-in
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity).createInitializationOptions())
        val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val other = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
            override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) { println("other ICE $p0") }
            override fun onIceConnectionReceivingChange(p0: Boolean) {}
            override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidate(p0: org.webrtc.IceCandidate?) {}
            override fun onIceCandidatesRemoved(p0: Array<out org.webrtc.IceCandidate>?) {}
            override fun onAddStream(p0: org.webrtc.MediaStream?) {}
            override fun onRemoveStream(p0: org.webrtc.MediaStream?) {}
            override fun onDataChannel(p0: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        })!!
        var offer: SessionDescription? = null
        other.createOffer(object : SdpObserver {
            override fun onCreateSuccess(p0: SessionDescription?) { offer = p0 }
            override fun onSetSuccess() {}
            override fun onCreateFailure(p0: String?) {}
            override fun onSetFailure(p0: String?) {}
        }, MediaConstraints())
        Thread.sleep(300)
        println("offer=$offer")
        val bus = CallSignalBus::class.java // placeholder
        val signals = activity.calls.javaClass.getDeclaredField("incoming")
        println("emit")
        busOf(activity).emit(IncomingCallSignal("dev-B", "conv-1", CallSignal("call-1", CallSignalType.OFFER, offer!!.description, video = false)))
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("after offer: ${calls.call.value}")
        calls.accept()
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("after accept: ${calls.call.value}")
        calls.hangUp()
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        println("after hangUp: ${calls.call.value}")
    }

    private fun busOf(activity: IncomingCallActivity): CallSignalBus {
        val app = activity.application as FamilyMeshApplication
        val incoming = app.incomingEnvelopeProcessor
        val field = incoming.javaClass.getDeclaredField("callSignals").apply { isAccessible = true }
        return field.get(incoming) as CallSignalBus
    }
}
