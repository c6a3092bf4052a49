/*
 * Shared scaffolding for the journey tests. A JUnit runner restarts the HTTP test server before
 * each test, and waitFor idles the Robolectric main looper until a condition holds. A Device
 * builds the app's Hilt graph again over a context with prefixed storage, so several phones run in
 * one process. Device pulls AuthViewModel and MainViewModel straight from Hilt's view-model map
 * and drives sign-up through them. Compose helpers find nodes by their visible text. fakeHostAudio
 * swaps the microphone, the Opus codec and the speaker for Robolectric shadows so calls carry
 * bytes the test can observe.
 */
package family.mesh

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import family.mesh.data.SessionStore
import family.mesh.ui.AuthViewModel
import family.mesh.ui.MainViewModel
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import java.lang.reflect.Method
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Default password for both sign-up helpers, so every test account shares it.
 */
const val PASSWORD = "correct-horse-1"

/** Starts the stand-in server and points the API setting at it before the application is created. */
class AppTestRunner(klass: Class<*>) : RobolectricTestRunner(klass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // TestServer is loaded through the test class's own sandbox loader and start is invoked
        // reflectively, so it reaches the object the test sees and not the runner's copy. It runs
        // before super.beforeTest so the base-URL property is set before the application is
        // created.
        bootstrappedMethod.declaringClass.classLoader.loadClass(TestServer::class.java.name).getMethod("start").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** A fresh stand-in server for each test; it serves [updateManifest] once that file exists. */
object TestServer {
    /**
     * The process id in the name keeps parallel test processes from sharing one manifest file.
     */
    val updateManifest = File("target/stub-update-manifest-${ProcessHandle.current().pid()}.json")
    lateinit var server: com.sun.net.httpserver.HttpServer

    @JvmStatic fun start() {
        // The previous test's server is stopped with no delay so each test gets a fresh one. The
        // port actually bound is read back from the server's address into the property.
        if (::server.isInitialized) server.stop(0)
        server = family.mesh.stubserver.start(0, updateManifest)
        System.setProperty("familymesh.api.base.url", "http://127.0.0.1:${server.address.port}")
    }
}

/** Idles the main looper until [done] holds (background work runs on its own threads meanwhile). */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    // done is checked after each idle and before the deadline, so a condition that already holds
    // returns without sleeping. Each retry sleeps 25 ms, so the default 20 000 ms allows at most
    // about 800 attempts before check throws IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(25)
    }
}

/**
 * Takes the first field declared on the object's own class, not on superclasses, whose type is T
 * or a subtype, and makes it accessible. If none matches, first throws NoSuchElementException.
 */
inline fun <reified T> Any.field(): T = javaClass.declaredFields.first { T::class.java.isAssignableFrom(it.type) }
    .apply { isAccessible = true }.get(this) as T

/** Gives a second app graph its own preferences, files, cache and databases. */
class DeviceContext(base: Context, private val prefix: String) : ContextWrapper(base) {
    /**
     * Nests each directory under a subfolder named by prefix and creates it on first use.
     */
    private fun own(dir: File) = File(dir, prefix).apply { mkdirs() }
    /**
     * Returning this keeps code that asks for applicationContext inside the prefixed storage.
     */
    override fun getApplicationContext(): Context = this
    /**
     * Names gain a "prefix_" start: with prefix "anna", preferences "session" become
     * "anna_session", so two devices never share a file.
     */
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("${prefix}_$name", mode)
    override fun deleteSharedPreferences(name: String) = super.deleteSharedPreferences("${prefix}_$name")
    override fun getFilesDir() = own(super.getFilesDir())
    override fun getCacheDir() = own(super.getCacheDir())
    override fun getNoBackupFilesDir() = own(super.getNoBackupFilesDir())
    /**
     * When external storage is absent, null passes through unchanged.
     */
    override fun getExternalFilesDir(type: String?) = super.getExternalFilesDir(type)?.let(::own)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("${prefix}_$name")
    override fun deleteDatabase(name: String) = super.deleteDatabase("${prefix}_$name")
    override fun openOrCreateDatabase(name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?) =
        super.openOrCreateDatabase("${prefix}_$name", mode, factory)
    override fun openOrCreateDatabase(name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?, handler: DatabaseErrorHandler?) =
        super.openOrCreateDatabase("${prefix}_$name", mode, factory, handler)
}

/** Another phone: the app's own Dagger graph built a second time over a [DeviceContext]. */
class Device(name: String) {
    /**
     * The device name becomes the storage prefix, so two Devices must not share a name.
     */
    val context = DeviceContext(ApplicationProvider.getApplicationContext(), name)
    val component = run {
        WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>()) // the process-wide instance
        // The singleton component is built directly with the DeviceContext as its application
        // context, so every singleton in it belongs to this device.
        DaggerFamilyMeshApplication_HiltComponents_SingletonC.builder()
            .applicationContextModule(ApplicationContextModule(context)).build()
    }
    /** The graph's application-level members (envelope processor, voice coordinator). */
    val app = FamilyMeshApplication().also(component::injectFamilyMeshApplication)
    private val viewModels = run {
        // Follows Hilt's chain by hand: retained component, then an activity component over a bare
        // Activity, then the view-model component. That component's map of view-model providers is
        // what an activity's factory would use.
        val retained = component.retainedComponentBuilder().savedStateHandleHolder(dagger.hilt.android.internal.managers.SavedStateHandleHolder(null)).build() as ActivityComponentManager.ActivityComponentBuilderEntryPoint
        val activity = retained.activityComponentBuilder().activity(Activity()).build()
        val builder = HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint::class.java
            .getMethod("getViewModelComponentBuilder").apply { isAccessible = true }.invoke(activity) as ViewModelComponentBuilder
        (builder.savedStateHandle(SavedStateHandle()).viewModelLifecycle(RetainedLifecycleImpl()).build()
            as HiltViewModelFactory.ViewModelFactoriesEntryPoint).hiltViewModelMap
    }
    /**
     * The two view models are held in fields so the test uses the same instances throughout.
     */
    val auth = viewModels.getValue(AuthViewModel::class.java).get() as AuthViewModel
    val main = viewModels.getValue(MainViewModel::class.java).get() as MainViewModel
    /**
     * MainViewModel's own SessionStore, so session() reads this device's stored session.
     */
    val sessions: SessionStore = main.field()
    /**
     * Blocks until the session flow emits and returns that first value.
     */
    fun session() = runBlocking { sessions.session.first() }

    fun signUp(identifier: String, displayName: String) {
        // Switches the form to registration before filling name, identifier and password.
        auth.setRegister(true); auth.displayName(displayName); auth.identifier(identifier); auth.password(PASSWORD)
        auth.submit()
        // The wait ends on either outcome, tokens or an error. The check then turns a refusal into
        // a failure that names the error.
        waitFor { session().tokens != null || auth.state.value.error != null }
        check(session().tokens != null) { "sign-up refused: ${auth.state.value.error}" }
    }
}

/**
 * Matches substrings, so a label inside longer text counts. waitUntil throws once timeoutMs passes
 * with no match.
 */
fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks once, without waiting.
 */
fun ComposeTestRule.hasText(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Registers through the app's sign-in form and waits for the home screen. */
fun ComposeTestRule.signUp(displayName: String, identifier: String, password: String = PASSWORD) {
    // Waits for the registration toggle because the form may not be composed yet. Every field is
    // found by its exact visible label.
    waitText("Регистрация")
    onNodeWithText("Регистрация").performClick()
    onNodeWithText("Имя").performTextInput(displayName)
    onNodeWithText("Email или телефон").performTextInput(identifier)
    onNodeWithText("Пароль (минимум 10 символов)").performTextInput(password)
    onNodeWithText("Создать защищённый профиль").performClick()
}

/** Scrolls the screen's list until a node with [text] is composed and shown. */
fun ComposeTestRule.scrollTo(text: String) =
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(androidx.compose.ui.test.hasText(text, substring = true))

/**
 * Scrolls first because onNodeWithText only finds composed nodes. The click then needs exactly one
 * node whose text matches exactly.
 */
fun ComposeTestRule.scrollAndClick(text: String) = scrollTo(text).also { onNodeWithText(text).performClick() }

/**
 * The host's audio: the microphone hears a constant sample (counted in [heard]), the Opus codec passes
 * bytes through; returns what the speaker plays (read it under its own lock).
 */
fun fakeHostAudio(heard: AtomicInteger = AtomicInteger()): ByteArrayOutputStream {
    // Each read fills the requested size with one constant byte at absolute positions, so the
    // buffer's position is unchanged. It reports the full size, so recording never runs short, and
    // heard grows by that size.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
            repeat(size) { buffer.put(buffer.position() + it, 42) }
            heard.addAndGet(size)
            return size
        }
    })
    // The encoder and decoder share one config with 65 536-byte buffers. Both copy input to output
    // unchanged, so the audio path carries the microphone's bytes as they are.
    val passThrough = ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough)
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, passThrough)
    val played = ByteArrayOutputStream()
    // Writes lock on played, so readers must take the same lock.
    ShadowAudioTrack.addAudioDataListener { _, pcm, _ -> synchronized(played) { played.write(pcm) } }
    return played
}
