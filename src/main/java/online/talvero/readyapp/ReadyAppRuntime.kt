/*
 * Drives the demo and license lifecycle for every activity in the process. install creates a
 * coordinator and registers lifecycle callbacks. After that, a 30-second main-thread loop and
 * foreground/background transitions feed snapshots from the coordinator's gate into consume.
 * consume is the single sink: it updates the badge on the resumed activity, opens
 * DemoExpiredActivity on expiry or revocation unless it is already up, and toasts each new demo
 * warning. All fields are used on the main thread except refreshInFlight, which guards a
 * background license refresh whose result is posted back. install must run first, since
 * application and coordinator are lateinit.
 */
package online.talvero.readyapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal object ReadyAppRuntime : Application.ActivityLifecycleCallbacks {
    private const val BADGE_TAG = "online.talvero.readyapp.demo.badge"
    /**
     * 15 × 60 × 1000 = 900,000 ms is the minimum gap between license refresh attempts, measured on
     * the elapsedRealtime clock.
     */
    private const val REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000L

    private lateinit var application: Application
    lateinit var coordinator: ReadyAppCoordinator
        private set
    private val handler = Handler(Looper.getMainLooper())
    private val licenseExecutor = Executors.newSingleThreadExecutor()
    private val refreshInFlight = AtomicBoolean(false)
    private var resumedActivity = WeakReference<Activity?>(null)
    /**
     * Counts started non-expiry activities; 0 means the app is in the background, and the
     * checkpoint loop then skips its gate call.
     */
    private var started = 0
    /**
     * Remembers the last warning value shown, so each distinct warningMinutes value toasts once
     * even though consume runs every 30 seconds.
     */
    private var lastWarning: Int? = null
    /**
     * Set when the expiry screen is launched, so repeated expired snapshots do not relaunch it
     * while it is up; cleared when it stops, so the next start of the app's screens brings it up
     * again, and by a LICENSED snapshot.
     */
    private var expiryShown = false
    private var lastRefreshAttempt = 0L

    fun install(app: Application, config: ReadyAppConfig) {
        // Repeated installs are ignored, keeping the first application and coordinator.
        if (::application.isInitialized) return
        application = app
        coordinator = ReadyAppCoordinator(app, config)
        coordinator.restoreLocalState()
        app.registerActivityLifecycleCallbacks(this)
        // Starts the checkpoint loop on the main looper.
        handler.post(checkpoint)
    }

    fun update(snapshot: ReadyAppSnapshot) = consume(snapshot)

    private val checkpoint = object : Runnable {
        override fun run() {
            // Polls the gate only while some activity is started; the runnable reposts itself
            // unconditionally, so the loop keeps running for the life of the process.
            if (started > 0) consume(coordinator.gate.checkpoint())
            handler.postDelayed(this, 30_000)
        }
    }

    private fun consume(snapshot: ReadyAppSnapshot) {
        // The badge is updated before the state branches, so it disappears as soon as the state
        // leaves DEMO.
        resumedActivity.get()?.let { updateBadge(it, snapshot) }
        if (snapshot.state == ReadyAppState.LICENSED) {
            expiryShown = false
            return
        }
        if ((snapshot.state == ReadyAppState.DEMO_EXPIRED || snapshot.state == ReadyAppState.LICENSE_REVOKED) && !expiryShown) {
            expiryShown = true
            // Launched from the application context, hence FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
            // brings an existing instance forward instead of stacking a new one.
            application.startActivity(Intent(application, DemoExpiredActivity::class.java)
                .putExtra("online.talvero.readyapp.STATE", snapshot.state.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            return
        }
        val warning = snapshot.warningMinutes
        if (snapshot.state == ReadyAppState.DEMO && warning != null && warning != lastWarning) {
            lastWarning = warning
            // Only a Russian primary locale gets Russian text; every other language gets English.
            val ru = application.resources.configuration.locales[0].language == "ru"
            val message = if (ru) "MobileNode Demo: осталось не более $warning мин." else "MobileNode Demo: no more than $warning min remaining."
            Toast.makeText(application, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun updateBadge(activity: Activity, snapshot: ReadyAppSnapshot) {
        // The expiry screen never gets a badge.
        if (activity is DemoExpiredActivity) return
        val decor = activity.window?.decorView as? ViewGroup ?: return
        // The tag lets later calls find and reuse the badge already attached to this decor view
        // rather than adding a second one.
        val existing = decor.findViewWithTag<TextView>(BADGE_TAG)
        if (snapshot.state != ReadyAppState.DEMO) {
            existing?.let(decor::removeView)
            return
        }
        val badge = existing ?: TextView(activity).apply {
            tag = BADGE_TAG
            textSize = 12f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            elevation = 12f * resources.displayMetrics.density
            setPadding((10 * resources.displayMetrics.density).toInt(), (6 * resources.displayMetrics.density).toInt(), (10 * resources.displayMetrics.density).toInt(), (6 * resources.displayMetrics.density).toInt())
            background = GradientDrawable().apply {
                setColor(Color.rgb(15, 23, 42)); cornerRadius = 18f * resources.displayMetrics.density
                setStroke((1 * resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.rgb(52, 211, 153))
            }
            setOnClickListener { activity.startActivity(Intent(activity, DemoExpiredActivity::class.java)
                .putExtra("online.talvero.readyapp.STATE", ReadyAppState.DEMO.name)) }
            // Margins derive from 12 dp; at density 2.0 that is 24 px at the sides and bottom and
            // 72 px from the top.
            val top = (12 * resources.displayMetrics.density).toInt()
            decor.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                setMargins(top, top * 3, top, top)
            })
        }
        // Converts to whole minutes, clamped at zero; for example, 5,430,000 ms gives 90 minutes,
        // shown as 1h 30m.
        val left = maxOf(0L, snapshot.remainingMillis / 60_000L)
        val h = left / 60
        val m = left % 60
        val ru = activity.resources.configuration.locales[0].language == "ru"
        badge.text = if (ru) "MobileNode Demo · осталось ${h} ч ${m} мин" else "MobileNode Demo · ${h}h ${m}m left"
    }

    private fun refreshLicenseIfNeeded(snapshot: ReadyAppSnapshot) {
        // Refreshes only licensed sessions, at most once per interval and with one request in
        // flight.
        if (snapshot.state != ReadyAppState.LICENSED) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastRefreshAttempt < REFRESH_INTERVAL_MILLIS) return
        if (!refreshInFlight.compareAndSet(false, true)) return
        // The attempt time is recorded before the work starts, so a failed refresh also waits a
        // full interval.
        lastRefreshAttempt = now
        licenseExecutor.execute {
            try {
                // If refresh throws, the locally restored snapshot is used instead; either result
                // reaches consume on the main thread.
                val refreshed = runCatching { coordinator.refresh() }
                    .getOrElse { coordinator.restoreLocalState() }
                handler.post { consume(refreshed) }
            } finally {
                // Cleared in finally, so the flag is released even if restoring or posting throws.
                refreshInFlight.set(false)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the first start of a non-expiry activity counts as entering the foreground; later
        // starts just increment the counter.
        if (activity is DemoExpiredActivity || started++ > 0) return
        // The snapshot restored here, not the gate's foreground result, decides whether a refresh
        // is due.
        val snapshot = coordinator.restoreLocalState()
        consume(coordinator.gate.onForeground())
        refreshLicenseIfNeeded(snapshot)
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is DemoExpiredActivity) expiryShown = false
        // The started <= 0 guard keeps the counter from going negative; only the stop that brings
        // it to zero reports backgrounding to the gate.
        if (activity is DemoExpiredActivity || started <= 0 || --started != 0) return
        consume(coordinator.gate.onBackground())
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is DemoExpiredActivity) return
        // Held weakly so the runtime does not keep a finished activity alive.
        resumedActivity = WeakReference(activity)
        updateBadge(activity, coordinator.gate.snapshot())
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only if the pausing activity is still the tracked one, so a newer resume is not
        // lost.
        if (resumedActivity.get() === activity) resumedActivity.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
