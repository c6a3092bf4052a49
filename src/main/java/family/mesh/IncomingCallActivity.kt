/*
 * Shows a call full-screen, even over the lock screen, and closes itself once that call ends. Call
 * state comes from the injected WebRtcCallManager's call flow, and every dialog action except
 * camera switching calls straight back into that manager. The peer's avatar is looked up in
 * MainViewModel's member list by user id. A remembered flag records that a live call was shown, so
 * the activity finishes only after seeing an active call, not when it opens while the state is
 * still idle.
 */
package family.mesh

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import family.mesh.localization.AppLanguageManager
import family.mesh.model.CallState
import family.mesh.ui.MainViewModel
import family.mesh.voice.WebRtcCallManager
import javax.inject.Inject

@AndroidEntryPoint
class IncomingCallActivity : Hilt_IncomingCallActivity() {
    @Inject lateinit var calls: WebRtcCallManager
    @Inject lateinit var languages: AppLanguageManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The two method calls and the deprecated window flags both ask the window to show above
        // the keyguard and wake the screen; the flags also request keyguard dismissal.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        setContent {
            // The theme takes the current language value, so a language change recomposes the
            // whole screen.
            FamilyMeshTheme(languages.language.collectAsStateWithLifecycle().value) {
                val call by calls.call.collectAsStateWithLifecycle()
                val appViewModel = hiltViewModel<MainViewModel>()
                val appState by appViewModel.state.collectAsStateWithLifecycle()
                var activeCallWasPresented by remember { mutableStateOf(false) }
                // Close the activity once a call that was shown here has ended.
                LaunchedEffect(call.state) {
                    // IDLE and ENDED mean no active call; any other state marks the call as
                    // presented.
                    if (call.state !in setOf(CallState.IDLE, CallState.ENDED)) {
                        activeCallWasPresented = true
                    } else if (activeCallWasPresented) {
                        // Also removes the task from recents, so the emptied call screen is not
                        // left behind.
                        finishAndRemoveTask()
                    }
                }
                Box(
                    Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
                    contentAlignment = Alignment.Center
                ) {
                    // Between the call ending and the activity finishing, only the background is
                    // drawn.
                    if (call.state !in setOf(CallState.IDLE, CallState.ENDED)) {
                        CallDialog(
                            state = call,
                            peerAvatarUrl = appState.members.firstOrNull { it.userId == call.peerUserId }?.avatarUrl,
                            eglContext = calls.eglContext,
                            onAccept = calls::accept,
                            onReject = calls::reject,
                            onHangUp = calls::hangUp,
                            onSwitchCamera = {},
                            onSpeakerChange = calls::setSpeakerEnabled,
                            onCameraChange = calls::setLocalVideoEnabled,
                            onMicrophoneChange = calls::setLocalMicrophoneEnabled,
                            onAllConferenceParticipantsMicrophoneChange = calls::setAllConferenceParticipantMicrophones,
                            onConferenceParticipantMicrophoneChange = calls::setConferenceParticipantMicrophone,
                            onRemoveConferenceParticipant = calls::removeConferenceParticipantAsOwner,
                            onConferenceChat = calls::sendConferenceChat
                        )
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_INCOMING_CALL = "family.mesh.action.INCOMING_CALL"
    }
}
