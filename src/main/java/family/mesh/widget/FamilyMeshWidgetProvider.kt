/*
 * Draws each home-screen widget instance from the stored background-mode flag and flips that flag
 * on demand. The toggle button sends a broadcast back to this provider. onReceive then stores the
 * opposite flag, starts or stops RealtimeSyncService to match, and redraws every instance. The
 * title opens MainActivity. Periodic updates also restart the service while the mode is on.
 */
package family.mesh.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews

import family.mesh.MainActivity
import family.mesh.R
import family.mesh.network.BackgroundModeStore
import family.mesh.network.RealtimeSyncService

/**
 * Виджет для быстрого включения и отключения фонового приёма.
 */
class FamilyMeshWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        ids.forEach { id -> update(context, manager, id) }

        // Restart the sync service while background mode is on.
        if (BackgroundModeStore.isOnline(context)) {
            // Start errors are swallowed, so the widget still renders.
            runCatching { RealtimeSyncService.start(context) }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // super handles the standard widget broadcasts; only the toggle action goes on from here.
        if (intent.action != ACTION_TOGGLE) return

        val nextOnline = !BackgroundModeStore.isOnline(context)
        BackgroundModeStore.setOnline(context, nextOnline)

        if (nextOnline) {
            runCatching { RealtimeSyncService.start(context) }
        } else {
            // Only starting is wrapped in runCatching; stopping is called directly.
            RealtimeSyncService.stop(context)
        }

        val manager = AppWidgetManager.getInstance(context)
        // All instances are redrawn because they share one stored flag.
        manager.getAppWidgetIds(
            ComponentName(context, FamilyMeshWidgetProvider::class.java),
        ).forEach { id -> update(context, manager, id) }
    }

    private fun update(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
    ) {
        val online = BackgroundModeStore.isOnline(context)
        val views = RemoteViews(context.packageName, R.layout.familymesh_widget)

        views.setTextViewText(
            R.id.widget_status,
            if (online) "● ОНЛАЙН" else "✕ ОФЛАЙН",
        )
        views.setTextColor(
            R.id.widget_status,
            if (online) Color.rgb(0x2E, 0x7D, 0x32) else Color.rgb(0xBA, 0x1A, 0x1A),
        )
        views.setTextViewText(
            R.id.widget_toggle,
            if (online) "ОТКЛЮЧИТЬ ПРИЁМ" else "ВКЛЮЧИТЬ ПРИЁМ",
        )

        // Fixed request codes with FLAG_UPDATE_CURRENT give every widget instance the same two
        // PendingIntents.
        val toggle = PendingIntent.getBroadcast(
            context,
            9500,
            Intent(context, FamilyMeshWidgetProvider::class.java).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(R.id.widget_toggle, toggle)

        val openApp = PendingIntent.getActivity(
            context,
            9501,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(R.id.widget_title, openApp)

        manager.updateAppWidget(widgetId, views)
    }

    private companion object {
        private const val ACTION_TOGGLE =
            "family.mesh.widget.TOGGLE_BACKGROUND_MODE"
    }
}
