/*
 * Provides the smaller chat-screen pieces: message bubbles and their action dialog, avatars with
 * presence dots, location lookup and sharing, group and conference pickers, nearby trust
 * confirmation and the update offer. Dialogs take a MainViewModel or callbacks and keep only local
 * UI state. For example, the chosen user ids sit in a MutableState<List<String>> created by a
 * dialog and passed to its row-content builders. Actions bound to one message are wrapped in small
 * callable classes and remembered against that message, so the same instance is reused across
 * recompositions.
 */
package family.mesh

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import family.mesh.data.DeviceKeyEntity
import family.mesh.data.DisplayMessage
import family.mesh.model.LocationPayload
import family.mesh.model.MessageKind
import family.mesh.nearby.PendingNearbyTrust
import family.mesh.network.GroupSummary
import family.mesh.network.MemberSummary
import family.mesh.ui.MainUiState
import family.mesh.ui.MainViewModel
import family.mesh.update.AppUpdateState
import java.net.URL
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reading .value during composition subscribes the caller. Buttons that show the selection count
 * recompose when the list is replaced.
 */
internal fun createGroupSelected(selectedUserIds: MutableState<List<String>>): List<String> = selectedUserIds.value

/**
 * The list is replaced as a whole rather than mutated, which is what makes the state change
 * observable.
 */
internal fun createGroupSetSelected(selectedUserIds: MutableState<List<String>>, value: List<String>) {
    selectedUserIds.value = value
}

/**
 * The conference picker uses the same pattern on its own selection state.
 */
internal fun conferenceInviteSelected(selectedUserIds: MutableState<List<String>>): List<String> = selectedUserIds.value

internal fun conferenceInviteSetSelected(selectedUserIds: MutableState<List<String>>, value: List<String>) {
    selectedUserIds.value = value
}

/** Long press on a bubble: selects the message, which opens its action dialog. */
internal class MessageLongPressAction(
    private val message: DisplayMessage,
    private val selectedMessage: MutableState<DisplayMessage?>,
    private val editText: MutableState<String>,
) : () -> Unit {
    /**
     * The edit text is cleared before the message is selected, so the action dialog never opens
     * with text left over from editing another message.
     */
    override fun invoke() {
        editText.value = ""
        selectedMessage.value = message
    }
}

/** ONLINE when seen in the last two minutes, NEARBY_OR_RECENT when connected nearby or seen in the last hour. */
internal fun presenceFor(state: MainUiState, device: DeviceKeyEntity): PresenceState {
    // A user with no recorded time gets 0L, which makes the age huge, so they count as offline
    // unless nearby. Last-seen is looked up by user, but nearby matching uses the device id.
    val lastSeen = state.lastSeenByUser[device.userId] ?: 0L
    val age = System.currentTimeMillis() - lastSeen
    return when {
        // Seen 90 s ago gives ONLINE, since 90,000 < 120,000 ms. Seen ten minutes ago gives
        // NEARBY_OR_RECENT, since that is under 3,600,000 ms.
        age < 2 * 60_000L -> PresenceState.ONLINE
        state.nearbyPeers.any { it.deviceId == device.deviceId } || age < 60 * 60_000L -> PresenceState.NEARBY_OR_RECENT
        else -> PresenceState.OFFLINE
    }
}

/** Asks for the location permission, or reads the newest known position into locationState. */
internal fun locate(
    context: Context,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    errorState: MutableState<String?>,
    locationState: MutableState<Location?>,
) {
    // Either fine or coarse permission is enough. With neither, both are requested and nothing is
    // read in this call.
    if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
        !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    ) {
        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        return
    }
    val manager = context.getSystemService(LocationManager::class.java)
    // Only enabled providers are listed. With location turned off the list is empty, and the error
    // below is set.
    val providers = manager.getProviders(true)
    @Suppress("MissingPermission")
    val known = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    if (known != null) {
        locationState.value = known
        errorState.value = null
        return
    }
    // Without a cached fix, the first enabled provider is asked for a fresh one. If no provider is
    // enabled, the error text is set instead.
    val provider = providers.firstOrNull() ?: run {
        errorState.value = "Не удалось определить местоположение"
        return
    }
    // This request is asynchronous with no cancellation signal. The callback runs later on the
    // main executor and either stores the fix and clears the error, or sets the error.
    @Suppress("MissingPermission")
    manager.getCurrentLocation(provider, null, context.mainExecutor) { location ->
        if (location != null) locationState.value = location
        errorState.value = if (location == null) "Не удалось определить местоположение" else null
    }
}

/**
 * Opens the shared coordinates in whatever app handles geo URIs.
 */
internal fun openLocationInMaps(context: Context, payload: LocationPayload) {
    // The coordinates appear both as the map centre and as the q query, so map apps place a marker
    // there.
    val uri = Uri.parse("geo:${payload.latitude},${payload.longitude}?q=${payload.latitude},${payload.longitude}")
    // NEW_TASK allows starting from a non-activity context. runCatching silently drops the failure
    // when no app handles geo URIs.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** A round avatar: the photo when it loads, else the first letter; a presence dot when given. */
@Composable
internal fun BrandAvatar(title: String, modifier: Modifier, avatarUrl: String?, status: PresenceState?) {
    // The state starts null, so the letter shows until loading ends. Keying on avatarUrl reloads
    // when the URL changes. Any failure, including a bad URL, network error or undecodable image,
    // leaves it null.
    val bitmap by produceState<ImageBitmap?>(null, avatarUrl) {
        value = avatarUrl?.let { url ->
            withContext(Dispatchers.IO) {
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull()
            }
        }
    }
    Box(modifier) {
        Box(
            Modifier.matchParentSize().clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            val image = bitmap
            if (image != null) {
                Image(image, tr("Фотография $title"), Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            } else {
                // An empty title yields an empty string rather than a crash, because take(1)
                // tolerates length 0.
                Text(title.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
            }
        }
        status?.let {
            // The presence dot sits in the bottom-end corner, is 12 dp and takes its colour from
            // the PresenceState.
            Box(Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(it.color))
        }
    }
}

/**
 * ignoreUnknownKeys lets location payloads that carry extra fields still decode.
 */
private val payloadJson = Json { ignoreUnknownKeys = true }

/** The inside of one chat bubble: reply mark, text, voice, attachment or location, then time and delivery. */
@Composable
internal fun MessageBody(
    message: DisplayMessage,
    context: Context,
    isOwn: Boolean,
    onPlayVoice: (DisplayMessage) -> Unit,
    playingVoiceId: String?,
    onOpenAttachment: (DisplayMessage) -> Unit,
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Replies get only a generic mark. The quoted message is not shown.
        if (message.replyToId != null) Text(tr("Ответ на …"), style = MaterialTheme.typography.labelSmall)
        // Branch order matters. A deleted message shows only its body whatever its kind, and a
        // voice message is shown as voice even if it also has an attachment.
        when {
            message.isDeleted -> Text(message.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            message.kind == MessageKind.VOICE -> Row(verticalAlignment = Alignment.CenterVertically) {
                // The action object is remembered per message and callback, so the button keeps
                // the same onClick across recompositions.
                IconButton(onClick = remember(message, onPlayVoice) { PlayVoiceAction(onPlayVoice, message) }) {
                    // VoiceIconContent yields a composable lambda, which is invoked immediately to
                    // draw the icon.
                    VoiceIconContent(playingVoiceId, message)()
                }
                Text(tr("Голосовое сообщение"))
            }
            message.attachment != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f, fill = false)) {
                    Text(message.attachment.displayName, fontWeight = FontWeight.SemiBold)
                    Text(tr("Зашифрованное вложение"), style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = remember(message, onOpenAttachment) { OpenAttachmentAction(onOpenAttachment, message) }) { Text(tr("Открыть")) }
            }
            message.kind == MessageKind.LOCATION -> {
                // Decoding happens once per body. A malformed payload gives null, and that null is
                // what OpenLocationAction receives.
                val point = remember(message.body) {
                    runCatching { payloadJson.decodeFromString(LocationPayload.serializer(), message.body) }.getOrNull()
                }
                Text(tr("Получена геопозиция"), fontWeight = FontWeight.SemiBold)
                Text(tr("Нажмите, чтобы посмотреть место на карте"), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = remember(point) { OpenLocationAction(point, context) }) { Text(tr("Открыть в картах")) }
            }
            else -> Text(message.body)
        }
        // The time is formatted in the device locale's short style from the createdAt epoch
        // milliseconds.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.createdAt))
        // Delivery status is added only to the sender's own bubbles, looked up by the enum
        // constant's name.
        Text(
            if (isOwn) "$time · ${tr(deliveryLabel(message.deliveryState.name))}" else time,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun MessageActionDialog(
    message: DisplayMessage,
    own: Boolean,
    selectedMessage: MutableState<DisplayMessage?>,
    editText: MutableState<String>,
    onReply: () -> Unit,
    onEdit: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // The edit mode resets whenever a different message is shown.
    var editing by remember(message) { mutableStateOf(false) }
    // Closing means clearing the selected message. Every action path ends this way.
    val close = { selectedMessage.value = null }
    val startEdit = remember(message) { EditMessageAction(message, selectedMessage, editText) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(tr("Действие с сообщением")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (editing) {
                    OutlinedTextField(editText.value, { editText.value = it }, label = { Text(tr("Сообщение")) })
                    // Saving is disabled for blank text. A valid edit is sent first and then the
                    // dialog closes.
                    Button(onClick = { onEdit(editText.value); close() }, enabled = editText.value.isNotBlank()) { Text(tr("Сохранить изменение")) }
                } else {
                    TextButton(onClick = { onReply(); close() }) { Text(tr("Ответить")) }
                    // Edit and delete appear only on the user's own undeleted messages, and
                    // editing only on TEXT messages.
                    if (own && !message.isDeleted) {
                        if (message.kind == MessageKind.TEXT) {
                            // startEdit runs before the switch to edit mode, so the field reads
                            // editText only after EditMessageAction has been given it.
                            TextButton(onClick = { startEdit(); editing = true }) { Text(tr("Изменить текст")) }
                        }
                        TextButton(onClick = { onDelete(); close() }) { Text(tr("Удалить у участников")) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text(tr("Закрыть")) } },
    )
}

@Composable
internal fun ConfirmDialog(title: String, text: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(title)) },
        text = { Text(tr(text)) },
        confirmButton = { Button(onClick = { onConfirm(); onDismiss() }) { Text(tr(confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    )
}

/** Share once (needs a known position) or every chosen interval, 5 to 240 minutes. */
@Composable
internal fun LocationSharingDialog(
    viewModel: MainViewModel,
    device: DeviceKeyEntity,
    location: Location?,
    customIntervalMinutes: MutableState<String>,
    onDismiss: () -> Unit,
) {
    // The error flag stays set until the custom field is edited again.
    var invalid by remember { mutableStateOf(false) }
    // An unparsable entry gives null minutes. Both null and a false result from
    // startLocationSharing mark the field invalid and keep the dialog open. Only success dismisses
    // it.
    val share: (Int?) -> Unit = { minutes ->
        if (minutes != null && viewModel.startLocationSharing(device, minutes)) {
            onDismiss()
        } else {
            invalid = true
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Отправить геопозицию")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Sharing once needs a fix already in hand. Without one the button is disabled,
                // and after a share the dialog closes.
                Button(onClick = { location?.let { viewModel.shareLocationOnce(device, it) }; onDismiss() }, enabled = location != null) {
                    Text(tr("Отправить один раз"))
                }
                Text(tr("Или отправлять автоматически до остановки передачи (не более суток):"), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The presets are 15, 30, 60 and 240 minutes. The chips are never shown as
                    // selected and act as plain buttons.
                    listOf("15 мин" to 15, "30 мин" to 30, "1 час" to 60, "4 часа" to 240).forEach { (label, minutes) ->
                        FilterChip(false, { share(minutes) }, { Text(tr(label)) })
                    }
                }
                OutlinedTextField(
                    customIntervalMinutes.value,
                    { customIntervalMinutes.value = it; invalid = false },
                    label = { Text(tr("Свой интервал")) },
                    supportingText = { Text(tr(if (invalid) "Введите число от 5 до 240" else "Минуты: от 5 до 240")) },
                    isError = invalid,
                    singleLine = true,
                )
            }
        },
        confirmButton = { Button(onClick = { share(customIntervalMinutes.value.trim().toIntOrNull()) }) { Text(tr("Отправить")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    )
}

@Composable
internal fun NearbyTrustDialog(trust: PendingNearbyTrust, viewModel: MainViewModel) {
    // The dismiss request does nothing, so the user must choose approve or decline. Both choices
    // are sent with the endpoint id.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(tr("Подтвердите новый телефон")) },
        text = {
            Column {
                Text(tr("Убедитесь, что на обоих телефонах показан один код:"))
                Text(trust.authenticationDigits, style = MaterialTheme.typography.headlineMedium)
            }
        },
        confirmButton = { Button(onClick = { viewModel.approveNearby(trust.endpointId) }) { Text(tr("Код совпадает")) } },
        dismissButton = { TextButton(onClick = { viewModel.declineNearby(trust.endpointId) }) { Text(tr("Отклонить")) } },
    )
}

/** New group from chosen relatives (optional). */
@Composable
internal fun CreateGroupDialog(state: MainUiState, onDismiss: () -> Unit, onCreate: (String, List<String>) -> Unit) {
    // The name and selection are local to this dialog's composition and are lost when it closes.
    var name by remember { mutableStateOf("") }
    val selectedUserIds = remember { mutableStateOf(listOf<String>()) }
    // Rows exclude the signed-in user. The list is typed List<Any> for the key and content-type
    // helpers, so the key lambda casts back to MemberSummary.
    val items: List<Any> = state.members.filter { it.userId != state.session?.userId }
    // Kotlin lists compare by content, so the freshly filtered list still hits the remembered
    // content unless the members themselves change.
    val content = remember(items) { CreateGroupItemContent(items, selectedUserIds) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Новая группа")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text(tr("Название группы")) }, singleLine = true)
                Text(tr("Родственники — необязательно"), style = MaterialTheme.typography.bodySmall)
                LazyColumn(Modifier.heightIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        items.size,
                        key = CreateGroupKeyAt({ (it as MemberSummary).userId }, items),
                        contentType = CreateGroupContentTypeAt(CreateGroupNullContentType, items),
                    ) { index -> content(this, index) }
                }
                Text(tr("Можно создать пустую группу и добавить людей позже."), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(onClick = { onCreate(name, createGroupSelected(selectedUserIds)) }, enabled = name.isNotBlank()) { Text(tr("Создать")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    )
}

/** Group members; its creator can remove and add members and delete the group. */
@Composable
internal fun GroupDialog(viewModel: MainViewModel, state: MainUiState, group: GroupSummary, onDismiss: () -> Unit) {
    // Only the group's creator gets the add, remove and delete controls.
    val canManage = group.createdByUserId == state.session?.userId
    var confirmDelete by remember { mutableStateOf(false) }
    // The pending selection resets when another group is shown.
    val selectedUserIds = remember(group) { mutableStateOf(listOf<String>()) }
    val memberIds = group.memberUserIds
    // Member rows are rebuilt on each recomposition. Their removal callback passes the group and
    // the chosen member to the view model.
    val memberContent = GroupMemberItemContent(memberIds, group, canManage) { viewModel.removeGroupMember(group, it) }
    // Candidates are the family members not already in the group.
    val candidates: List<Any> = state.members.filter { it.userId !in memberIds }
    val candidateContent = remember(candidates) { CreateGroupItemContent(candidates, selectedUserIds) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${group.title} · ${tr("Участники группы")}") },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(memberIds.size, key = ItemKeyLookup({ it }, memberIds), contentType = ItemContentTypeLookup(NullContentType, memberIds)) { index ->
                    memberContent(this, index)
                }
                if (canManage && candidates.isNotEmpty()) {
                    item { Text(tr("Добавить участников"), fontWeight = FontWeight.SemiBold) }
                    // Candidate keys carry an "add:" prefix, so they never clash with the plain
                    // user-id keys of the member rows in the same LazyColumn.
                    items(
                        candidates.size,
                        key = CreateGroupKeyAt({ "add:" + (it as MemberSummary).userId }, candidates),
                        contentType = CreateGroupContentTypeAt(CreateGroupNullContentType, candidates),
                    ) { index -> candidateContent(this, index) }
                    item {
                        // After adding, the selection is cleared. The button stays disabled and
                        // shows (0) until new people are chosen.
                        Button(
                            onClick = { viewModel.addGroupMembers(group, createGroupSelected(selectedUserIds)); createGroupSetSelected(selectedUserIds, emptyList()) },
                            enabled = createGroupSelected(selectedUserIds).isNotEmpty(),
                        ) { Text(tr("Добавить (${createGroupSelected(selectedUserIds).size})")) }
                    }
                }
                if (canManage) {
                    item { TextButton(onClick = { confirmDelete = true }) { Text(tr("Удалить группу"), color = MaterialTheme.colorScheme.error) } }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Закрыть")) } },
    )
    // The confirmation opens on top of the group dialog. Confirming deletes the group and closes
    // both, since ConfirmDialog also calls its dismiss action, which resets confirmDelete.
    if (confirmDelete) {
        ConfirmDialog("Удалить группу?", "Группа «${group.title}» и её сообщения исчезнут у всех участников.", "Удалить", { confirmDelete = false }) {
            viewModel.deleteGroup(group)
            onDismiss()
        }
    }
}

/** Choose up to five relatives for a new conference, or new participants for the running one. */
@Composable
internal fun ConferenceInviteDialog(viewModel: MainViewModel, state: MainUiState, adding: Boolean, onDismiss: () -> Unit) {
    // Shows a checklist of relatives for starting a new conference or for adding people to the
    // running one.
    val selectedUserIds = remember { mutableStateOf(listOf<String>()) }
    // Rows are other users' devices, keyed by deviceId, not family members.
    val items: List<Any> = state.devices.filter { it.userId != state.session?.userId }
    // Keyed on the whole state, so the row content is rebuilt whenever any part of MainUiState
    // changes.
    val content = remember(items, state) { ConferenceInviteItemContent(items, state, selectedUserIds) }
    // The selection is read once per composition, and the confirm lambda captures this snapshot.
    val selected = conferenceInviteSelected(selectedUserIds)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Семейная видеоконференция")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    tr(if (adding) "Выберите новых участников активной конференции." else "Выберите до пяти родственников. Каждый получит приглашение и сможет подключиться."),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (items.isEmpty()) Text(tr("Нет родственников с проверенными ключами."))
                LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        items.size,
                        key = ConferenceInviteKeyAt({ (it as DeviceKeyEntity).deviceId }, items),
                        contentType = ConferenceInviteContentTypeAt(ConferenceInviteNullContentType, items),
                    ) { index -> content(this, index) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (adding) viewModel.addConferenceParticipants(selected) else viewModel.startConference(selected)
                    onDismiss()
                },
                enabled = selected.size in 1..5,
            ) { Text(tr(if (adding) "Добавить в конференцию" else "Позвонить (${selected.size})")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Отмена")) } },
    )
}

/** Offers a newer build: download and install, continue after the install permission, or later. */
@Composable
fun AppUpdateDialog(state: AppUpdateState, onInstall: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Доступно обновление ${state.manifest.versionName}")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("Новая версия FamilyMesh готова к установке."))
                // The percentage shows when known. Otherwise a generic downloading line appears.
                if (state.downloading) Text(tr(state.progressPercent?.let { "Загрузка: $it%" } ?: "Загрузка обновления…"))
                state.error?.let { Text(tr("Ошибка: $it"), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = onInstall, enabled = !state.downloading) {
                Text(tr(if (state.awaitingInstallPermission) "Продолжить установку" else "Скачать и установить"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Позже")) } },
    )
}
