/*
 * SdpObserver whose callbacks all do nothing; subclasses override only the ones they need, and
 * failures they don't override are silently dropped.
 */
package family.mesh.voice

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) = Unit

    override fun onSetSuccess() = Unit

    override fun onCreateFailure(error: String) = Unit

    override fun onSetFailure(error: String) = Unit
}
