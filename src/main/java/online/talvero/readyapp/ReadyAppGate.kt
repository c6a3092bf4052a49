/*
 * Meters demo use by foreground time, measured with elapsedRealtime. The running total and state
 * are persisted through SignedDemoStore. onForeground starts a timer only in DEMO, checkpoint
 * folds the elapsed span into usedMillis and restarts the timer, and onBackground checkpoints and
 * then stops it. Every method is synchronized on the instance, so these steps never interleave.
 */
package online.talvero.readyapp

import android.content.Context
import android.os.SystemClock

class ReadyAppGate(context: Context, private val config: ReadyAppConfig) {
    private val store = SignedDemoStore(context, config.productId)
    private var record = store.load()
    private var foregroundStartedAt: Long? = null

    @Synchronized fun onForeground(): ReadyAppSnapshot {
        // When the store reports a different boot count, only bootCount is updated and saved, and
        // usedMillis is kept.
        if (record.bootCount != store.currentBootCount()) {
            record = record.copy(bootCount = store.currentBootCount())
            store.save(record)
        }
        // The null check keeps repeated foreground calls from resetting the start time, which
        // would lose the time not yet checkpointed.
        if (record.state == ReadyAppState.DEMO && foregroundStartedAt == null) foregroundStartedAt = SystemClock.elapsedRealtime()
        return snapshot()
    }

    @Synchronized fun checkpoint(): ReadyAppSnapshot {
        val now = SystemClock.elapsedRealtime()
        val start = foregroundStartedAt
        if (record.state == ReadyAppState.DEMO && start != null) {
            // For example, usedMillis 50000 with start 1000 and now 11000 gives 60000. With a
            // 60000 limit, the next line sets DEMO_EXPIRED.
            record = record.copy(usedMillis = record.usedMillis + (now - start).coerceAtLeast(0))
            foregroundStartedAt = now
            if (record.usedMillis >= config.demoLimitMillis) record = record.copy(state = ReadyAppState.DEMO_EXPIRED)
            store.save(record)
        }
        return snapshot()
    }

    @Synchronized fun onBackground(): ReadyAppSnapshot { val snapshot = checkpoint(); foregroundStartedAt = null; return snapshot }
    /**
     * Clearing the timer stops checkpoint from adding time after the state leaves DEMO.
     */
    @Synchronized fun markLicensed() { foregroundStartedAt = null; record = record.copy(state = ReadyAppState.LICENSED); store.save(record) }
    @Synchronized fun markRevoked() { foregroundStartedAt = null; record = record.copy(state = ReadyAppState.LICENSE_REVOKED); store.save(record) }

    @Synchronized fun snapshot(): ReadyAppSnapshot {
        val now = SystemClock.elapsedRealtime()
        val active = foregroundStartedAt?.let { (now - it).coerceAtLeast(0) } ?: 0L
        val remaining = if (record.state == ReadyAppState.LICENSED) Long.MAX_VALUE else DemoClock.remaining(record.usedMillis, active, config.demoLimitMillis)
        // The snapshot can report DEMO_EXPIRED before any checkpoint has saved it. Only checkpoint
        // persists the expired state.
        val state = if (record.state == ReadyAppState.DEMO && remaining == 0L) ReadyAppState.DEMO_EXPIRED else record.state
        return ReadyAppSnapshot(state, record.usedMillis + active, remaining, if (state == ReadyAppState.DEMO) DemoClock.warningMinutes(remaining) else null)
    }
}
