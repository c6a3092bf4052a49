/*
 * Shows a full-screen dialog that cannot be dismissed, for a one-to-one call or a family
 * conference described by ActiveCall. Every user action becomes one of the callbacks passed in,
 * and no call logic runs here. The dialog turns the state into a list of ConferenceTile values,
 * and ConferenceTileCard draws each one. For video, a tile hands its track to VideoView, which
 * renders it on a SurfaceViewRenderer built with the shared EGL context. An audio-only one-to-one
 * call also holds a proximity wake lock for as long as it stays audio-only. Conference chat and
 * the owner's moderation buttons appear only in conference mode.
 */
package family.mesh

import android.os.PowerManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import family.mesh.model.CallState
import family.mesh.voice.ActiveCall
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** The running call or conference: answer or decline while it rings, then the media toggles and hang-up. */
@Composable
fun CallDialog(
    state: ActiveCall,
    peerAvatarUrl: String?,
    eglContext: EglBase.Context,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onHangUp: () -> Unit,
    onSwitchCamera: () -> Unit,
    onSpeakerChange: (Boolean) -> Unit,
    onCameraChange: (Boolean) -> Unit,
    onMicrophoneChange: (Boolean) -> Unit,
    onAllConferenceParticipantsMicrophoneChange: (Boolean) -> Unit,
    onConferenceParticipantMicrophoneChange: (String, Boolean) -> Unit,
    onRemoveConferenceParticipant: (String) -> Unit,
    onConferenceChat: (String) -> Unit,
    onAddParticipants: (() -> Unit)? = null,
) {
    // The context is read during composition so the effect below can reach PowerManager.
    val context = LocalContext.current
    // During an audio call the screen turns off while the phone is held to the ear.
    DisposableEffect(state.video || state.conference) {
        val power = context.getSystemService(PowerManager::class.java)
        // A lock is taken only for audio-only one-to-one calls on devices that support the
        // proximity level. In every other case lock is null.
        val lock = if (!state.video && !state.conference && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            // The timeout is 60 × 60 × 1000 = 3,600,000 ms, one hour. The lock therefore lapses by
            // itself even if disposal never runs.
            power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "FamilyMesh:call").apply { acquire(60 * 60 * 1000L) }
        } else {
            null
        }
        // The block must end with a DisposableEffectResult, so WakeLockReleaser is the disposal
        // step. It runs when the key changes or the dialog leaves composition, and it receives
        // null when no lock was taken.
        WakeLockReleaser(lock)
    }
    // A no-op dismiss action, with back press and outside taps disabled, means only the reject,
    // accept or hang-up paths close the call UI. usePlatformDefaultWidth = false lets the surface
    // fill the screen.
    Dialog(
        onDismissRequest = NoOpAction,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val peerName = state.peerName ?: tr("Собеседник")
                val title = when {
                    // The online count adds 1 for the local user. For example, three participants
                    // with two connected gives "· 3 онлайн".
                    state.conference -> "Семейная конференция · ${state.participants.count { it.connected } + 1} онлайн"
                    state.state == CallState.RINGING_IN -> if (state.video) "Входящий видеозвонок" else "Входящий звонок"
                    state.state == CallState.RINGING_OUT -> if (state.video) "Исходящий видеозвонок" else "Исходящий звонок"
                    else -> if (state.video) "Видеозвонок" else "Аудиозвонок"
                }
                Text(tr(title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // An incoming conference names the inviter. A one-to-one call shows the peer's
                // avatar row. A connected or outgoing conference shows neither.
                if (state.conference && state.state == CallState.RINGING_IN) {
                    Text(tr("$peerName приглашает в семейную конференцию"))
                } else if (!state.conference) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        BrandAvatar(peerName, Modifier.size(64.dp), peerAvatarUrl, null)
                        Text(peerName, style = MaterialTheme.typography.titleMedium)
                    }
                }
                // The waiting line shows in every state except CONNECTED and RINGING_IN, for
                // example while RINGING_OUT.
                if (state.state != CallState.CONNECTED && state.state != CallState.RINGING_IN) Text(tr("Ожидаем подключения"))
                state.error?.let { Text(tr("Ошибка: $it"), color = MaterialTheme.colorScheme.error) }
                // In a conference the local tile comes first, followed by one tile per
                // participant. In a one-to-one video call the remote tile sits above the local
                // one. An audio call builds no tiles at all.
                val tiles = if (state.conference) {
                    listOf(
                        ConferenceTile(
                            state.localDeviceId ?: "local", tr("Вы"), state.localVideoTrack, true, true,
                            state.localMicrophoneEnabled, state.localVideoEnabled, state.localSpeaking, local = true,
                        ),
                    ) + state.participants.map {
                        // Device ids serve as list keys. LazyColumn rejects duplicate keys, so
                        // each participant's deviceId must be unique and must differ from the
                        // local tile's id.
                        ConferenceTile(it.deviceId, it.name, it.videoTrack, false, it.connected, it.microphoneEnabled, it.videoEnabled, it.speaking)
                    }
                } else if (state.video) {
                    listOf(
                        ConferenceTile("remote", peerName, state.remoteVideoTrack, false, state.state == CallState.CONNECTED, state.remoteMicrophoneEnabled, state.remoteVideoEnabled, false),
                        ConferenceTile("local", tr("Вы"), state.localVideoTrack, true, true, state.localMicrophoneEnabled, state.localVideoEnabled, false, local = true),
                    )
                } else {
                    emptyList()
                }
                // weight(1f) gives the tile list the space left between the header and the button
                // rows, so the controls stay at the bottom.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying by tile id keeps each card's remembered renderer attached to the same
                    // participant when the list order changes.
                    items(tiles, key = { it.id }) { tile ->
                        ConferenceTileCard(tile, eglContext, state.conference && state.isConferenceOwner,
                            onConferenceParticipantMicrophoneChange, onRemoveConferenceParticipant)
                    }
                    // The chat block is appended after the tiles only once the conference is
                    // connected, not while it is ringing.
                    if (state.conference && state.state == CallState.CONNECTED) {
                        item { ConferenceChat(state, onConferenceChat) }
                    }
                }
                // An incoming call shows only decline and answer. Media toggles and hang-up appear
                // in every other state.
                if (state.state == CallState.RINGING_IN) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(
                            onClick = onReject,
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text(tr("Отклонить звонок")) }
                        Button(onClick = onAccept, modifier = Modifier.weight(1f)) { Text(tr("Ответить на звонок")) }
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each toggle sends the negated current value. The label changes only when
                        // the new state comes back in ActiveCall.
                        OutlinedButton(onClick = { onSpeakerChange(!state.speakerEnabled) }, Modifier.weight(1f)) {
                            Text(tr(if (state.speakerEnabled) "Выключить динамик" else "Включить динамик"))
                        }
                        OutlinedButton(onClick = { onMicrophoneChange(!state.localMicrophoneEnabled) }, Modifier.weight(1f)) {
                            Text(tr(if (state.localMicrophoneEnabled) "Выключить микрофон" else "Включить микрофон"))
                        }
                        // The camera toggle is offered only for video calls and conferences.
                        // Audio-only one-to-one calls have no video to stop.
                        if (state.video || state.conference) {
                            OutlinedButton(onClick = { onCameraChange(!state.localVideoEnabled) }, Modifier.weight(1f)) {
                                Text(tr(if (state.localVideoEnabled) "Остановить видео" else "Включить видео"))
                            }
                        }
                    }
                    // Mute-all and unmute-all pass false and true respectively, and only the
                    // conference owner sees them.
                    if (state.conference && state.isConferenceOwner) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            TextButton(onClick = { onAllConferenceParticipantsMicrophoneChange(false) }) { Text(tr("Выключить всех")) }
                            TextButton(onClick = { onAllConferenceParticipantsMicrophoneChange(true) }) { Text(tr("Включить всех")) }
                        }
                    }
                    // The add button depends on the optional callback, so callers can hide it by
                    // passing null.
                    if (state.conference && onAddParticipants != null) {
                        OutlinedButton(onClick = onAddParticipants, Modifier.fillMaxWidth()) { Text(tr("Добавить в конференцию")) }
                    }
                    Button(
                        onClick = onHangUp,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(tr(if (state.conference) "Покинуть конференцию" else "Завершить")) }
                }
            }
        }
    }
}

/**
 * Draws one participant card. The background switches to primaryContainer while the tile is
 * speaking. The card shows video when a track is present and enabled, otherwise a status line. For
 * non-local tiles when manage is true, it adds buttons that pass the tile id to the mute and
 * remove callbacks.
 */
@Composable
private fun ConferenceTileCard(
    tile: ConferenceTile,
    eglContext: EglBase.Context,
    manage: Boolean,
    onMicrophoneChange: (String, Boolean) -> Unit,
    onRemove: (String) -> Unit,
) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (tile.speaking) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val track = tile.track
            // A present track is still not drawn when videoEnabled is false. The placeholder then
            // reads "camera off" if connected and "connecting video" if not.
            if (track != null && tile.videoEnabled) {
                // The local preview is 120 dp tall and remote video 220 dp.
                VideoView(track, eglContext, tile.mirror, Modifier.fillMaxWidth().height(if (tile.local) 120.dp else 220.dp))
            } else {
                Text(tr(if (tile.connected) "Камера выключена" else "Подключение видео…"), style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tile.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                if (tile.speaking) Text(tr("Говорит"), style = MaterialTheme.typography.labelSmall)
            }
            // The owner never gets mute or remove buttons on their own tile, because local tiles
            // are excluded here.
            if (manage && !tile.local) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The button sends the participant's id with the opposite of their current
                    // microphone state.
                    TextButton(onClick = { onMicrophoneChange(tile.id, !tile.microphoneEnabled) }) {
                        Text(tr(if (tile.microphoneEnabled) "Выключить микрофон участника" else "Включить микрофон участника"))
                    }
                    TextButton(onClick = { onRemove(tile.id) }) { Text(tr("Отключить участника")) }
                }
            }
        }
    }
}

/**
 * Shows the conference chat history with a one-line send field. The draft lives in
 * rememberSaveable, so typed text survives configuration changes.
 */
@Composable
private fun ConferenceChat(state: ActiveCall, onConferenceChat: (String) -> Unit) {
    var draft by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("Чат конференции"), fontWeight = FontWeight.SemiBold)
        // Every message is laid out at once inside this single list item. Messages flagged mine
        // are labelled with the local-user word instead of senderName.
        state.chatMessages.forEach { message ->
            Text("${if (message.mine) tr("Вы") else message.senderName}: ${message.text}", style = MaterialTheme.typography.bodySmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), label = { Text(tr("Сообщение всем")) }, singleLine = true)
            // Blank drafts are not sent but are still cleared, and sent text is trimmed. For
            // example, "  hi " sends "hi".
            TextButton(onClick = { if (draft.isNotBlank()) onConferenceChat(draft.trim()); draft = "" }) { Text(tr("Отправить")) }
        }
    }
}

/** Draws a WebRTC video track. */
@Composable
private fun VideoView(track: VideoTrack, eglContext: EglBase.Context, mirror: Boolean, modifier: Modifier) {
    // The renderer is created from this context and shows the frames of one WebRTC track.
    val context = LocalContext.current
    // The renderer is remembered per EGL context, so it is created and initialised once and
    // rebuilt only if the context changes. The second argument is a null renderer-events listener.
    val renderer = remember(eglContext) { SurfaceViewRenderer(context).apply { init(eglContext, null) } }
    // The renderer is released when this view leaves composition or the EGL context changes.
    DisposableEffect(renderer) { onDispose { renderer.release() } }
    // Keyed on both track and renderer, so a new track first removes the old sink and then
    // attaches itself to the current renderer.
    DisposableEffect(track, renderer) {
        track.addSink(renderer)
        onDispose { track.removeSink(renderer) }
    }
    // The factory returns the remembered renderer instead of building a new view. update reapplies
    // the mirror flag on each recomposition.
    AndroidView(factory = { renderer }, modifier = modifier, update = { it.setMirror(mirror) })
}
