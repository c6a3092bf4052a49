/*
 * Draws one device's card body: a header with avatar, title and presence line, then a row of two
 * action buttons. The title and avatar come from the member in state whose userId matches the
 * device. The first button calls the view model directly. The second button only writes the shared
 * MutableState holders and leaves whoever reads them to act.
 */
package family.mesh

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import family.mesh.data.DeviceKeyEntity
import family.mesh.ui.MainUiState
import family.mesh.ui.MainViewModel

/**
 * Card body for one device, drawn in the card's ColumnScope.
 */
internal class DeviceCardContent(
    private val state: MainUiState,
    private val device: DeviceKeyEntity,
    private val viewModel: MainViewModel,
    private val location: MutableState<Location?>,
    private val customIntervalMinutes: MutableState<String>,
    private val locationSharingTarget: MutableState<DeviceKeyEntity?>,
) {
    /**
     * As a ColumnScope member extension, this can only be called where both a column scope and
     * this instance are receivers, for example with(content) { invoke() } inside a card's column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            val member = state.members.firstOrNull { it.userId == device.userId }
            // Falls back from the member's name to the device's name, then to the fixed label. A
            // matching member whose displayName is null still falls through to the device's name.
            val title = member?.displayName ?: device.displayName ?: "Контакт"
            val avatarMember = state.members.firstOrNull { it.userId == device.userId }
            // The same status feeds both the avatar and the label text below, so the two always
            // agree.
            val status = presenceFor(state, device)
            Row(
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BrandAvatar(
                    title,
                    Modifier.size(45.dp),
                    avatarMember?.avatarUrl,
                    status,
                )
                Column(verticalArrangement = Arrangement.Top) {
                    Text(title, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${status.label} \u00B7 защищённый обмен",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Giving both buttons weight(1f) splits the row's width equally between them.
                OutlinedButton(
                    onClick = { viewModel.requestLocation(device) },
                    modifier = Modifier.weight(1f),
                ) { Text("Запросить") }
                // The interval text is reset to "15" before the target is set, so a reader of
                // locationSharingTarget sees that default rather than a value left from an earlier
                // device. The button stays disabled while location holds null.
                Button(
                    onClick = {
                        customIntervalMinutes.value = "15"
                        locationSharingTarget.value = device
                    },
                    enabled = location.value != null,
                    modifier = Modifier.weight(1f),
                ) { Text("Геолиния") }
            }
        }
    }
}
