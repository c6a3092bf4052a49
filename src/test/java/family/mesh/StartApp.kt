/*
 * Launches MainActivity under Robolectric, waits until its first screen has text, prints that text
 * with the configured server URL property, and saves a PNG of the window. The text is gathered by
 * walking the view tree. Compose roots are read through their semantics, plain TextViews are read
 * directly, and groups are walked recursively in child order.
 */
package family.mesh

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the app's MainActivity in Robolectric against the stand-in server; prints the
 * text on the first screen and writes it to target/start-screen.png. Not part of the normal test run.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var text = emptyList<String>()
        // text is assigned inside the wait, so the non-empty read that ends the wait is what gets
        // printed.
        waitFor { text = screenText(activity.window.decorView); text.isNotEmpty() }
        println("FamilyMesh (server ${System.getProperty("familymesh.api.base.url")}) shows:\n" + text.joinToString("\n") { "  $it" })
        val png = File("target/start-screen.png")
        // drawToBitmap draws real pixels here because the class runs in native graphics mode.
        png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun screenText(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Uses the unmerged tree, so each node's own Text is taken; the parts of one node's text are
     * joined with spaces.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap(::texts)
}
