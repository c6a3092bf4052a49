/*
 * Three presence states, each pairing a Russian label with an ARGB display color.
 */
package family.mesh

import androidx.compose.ui.graphics.Color

enum class PresenceState(val label: String, val color: Color) {
    ONLINE("В сети", Color(0xFF22A47C)),
    NEARBY_OR_RECENT("Недавно в сети или рядом", Color(0xFF3159D9)),
    OFFLINE("Не в сети", Color(0xFFD84B52))
}
