/*
 * Drives background receiving from two sides, the in-app switch and the home-screen widget, and
 * checks that they stay in step. A widget is created through Robolectric's AppWidgetManager
 * shadow. The local shows() idles the main looper, then reads the widget's status text, its colour
 * and the button label. After each change of mode the test checks BackgroundModeStore, the main
 * screen's backgroundOnline flow, and whether RealtimeSyncService was started or stopped. Order
 * matters here: the start intent captured while online is replayed after switching off, to show
 * the service stops itself.
 */
package family.mesh

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.widget.TextView
import family.mesh.network.BackgroundModeStore
import family.mesh.network.RealtimeSyncService
import family.mesh.widget.FamilyMeshWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AppTestRunner::class)
class J16BackgroundTest {
    @Test
    fun backgroundReceivingFollowsTheAppSwitchAndTheWidgetButton() {
        val phone = AppPhone()
        val widgets = shadowOf(AppWidgetManager.getInstance(phone.app))
        val id = widgets.createWidget(FamilyMeshWidgetProvider::class.java, R.layout.familymesh_widget)
        // Views are looked up in the RemoteViews the shadow last applied for this widget id, so
        // they only reflect redraws that have already run.
        fun widget(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)
        fun shows(status: String, colour: Int, button: String) {
            // Widget updates are posted to the main looper; without idling first, the assertions
            // would read the previous rendering.
            ShadowLooper.idleMainLooper()
            assertEquals(status, widget(R.id.widget_status).text.toString())
            assertEquals(colour, widget(R.id.widget_status).currentTextColor)
            assertEquals(button, widget(R.id.widget_toggle).text.toString())
        }
        val syncService = RealtimeSyncService::class.java.name
        shows("✕ ОФЛАЙН", Color.rgb(0xBA, 0x1A, 0x1A), "ВКЛЮЧИТЬ ПРИЁМ")

        phone.main.setBackgroundMode(true)
        shows("● ОНЛАЙН", Color.rgb(0x2E, 0x7D, 0x32), "ОТКЛЮЧИТЬ ПРИЁМ")
        assertTrue(phone.main.backgroundOnline.value)
        val start = phone.startedServices().last { it.component?.className == syncService } // the app, and the widget redrawn while online, start it
        // run drives the service's lifecycle with the captured intent, so its foreground
        // notification can be checked.
        val running = phone.run(RealtimeSyncService::class.java, start)
        assertNotNull(shadowOf(running.get()).lastForegroundNotification)

        // The click goes through the widget's own click handling, not through the main screen.
        widget(R.id.widget_toggle).performClick()
        shows("✕ ОФЛАЙН", Color.rgb(0xBA, 0x1A, 0x1A), "ВКЛЮЧИТЬ ПРИЁМ")
        assertFalse(BackgroundModeStore.isOnline(phone.app))
        assertFalse(phone.main.backgroundOnline.value) // the app's switch follows the widget
        // nextStoppedService takes the oldest recorded stop, so each stop is read once; the second
        // stop is read at the end.
        assertEquals(syncService, shadowOf(phone.app).nextStoppedService.component?.className)
        // Started again while off (as after a reboot), the service stops at once.
        assertTrue(shadowOf(phone.run(RealtimeSyncService::class.java, start).get()).isStoppedBySelf)

        widget(R.id.widget_toggle).performClick()
        shows("● ОНЛАЙН", Color.rgb(0x2E, 0x7D, 0x32), "ОТКЛЮЧИТЬ ПРИЁМ")
        assertTrue(BackgroundModeStore.isOnline(phone.app))
        assertTrue(phone.main.backgroundOnline.value)
        assertTrue(phone.startedServices().any { it.component?.className == syncService })
        phone.main.setBackgroundMode(false)
        shows("✕ ОФЛАЙН", Color.rgb(0xBA, 0x1A, 0x1A), "ВКЛЮЧИТЬ ПРИЁМ")
        assertEquals(syncService, shadowOf(phone.app).nextStoppedService.component?.className)
    }
}
