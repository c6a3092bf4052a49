/*
 * An immutable reading of demo or license state, with used and remaining time.
 */
package online.talvero.readyapp

data class ReadyAppSnapshot(
    val state: ReadyAppState,
    val usedMillis: Long,
    val remainingMillis: Long,
    val warningMinutes: Int?,
)
