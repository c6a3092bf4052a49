/*
 * Demo time arithmetic for ReadyAppGate: the time left and the warning step it falls in.
 */
package online.talvero.readyapp

internal object DemoClock {
    /**
     * Minutes at which a warning is due, largest first; ReadyAppRuntime toasts each new one.
     */
    private val WARNING_MINUTES = listOf(30, 15, 5, 1)

    /**
     * The limit minus stored and running foreground time, never below zero, so an exhausted demo
     * gives exactly 0.
     */
    fun remaining(usedMillis: Long, activeMillis: Long, limitMillis: Long): Long =
        (limitMillis - usedMillis - activeMillis).coerceAtLeast(0L)

    /**
     * The smallest warning step that the remaining time is within, or null while more time is left
     * than the largest step.
     */
    fun warningMinutes(remainingMillis: Long): Int? =
        WARNING_MINUTES.lastOrNull { remainingMillis <= it * 60_000L }
}
