package com.briberia.angelguard

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import org.robolectric.RuntimeEnvironment
import com.briberia.angelguard.data.noticesDataStore
import com.briberia.angelguard.net.PanicApi
import java.security.KeyStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import stubs.StandIns

/** The app as a phone runs it, against the stand-ins, with a person's taps and holds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
abstract class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: AngelGuardApp get() = RuntimeEnvironment.getApplication() as AngelGuardApp

    fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /** Lets the main thread run, with the clock moving, while network calls answer. */
    fun settle(rounds: Int = 20) = repeat(rounds) { step() }

    /** One frame of the app's clock. */
    fun step() {
        // The real sleep gives network threads time to answer. idleFor then advances the looper
        // clock by one frame.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS))
    }

    /**
     * The next feed poll now, as the 30 s tick would bring it: a jump of the clock would carry over
     * into the next test's frames.
     */
    fun poll() {
        app.sosController.stopPolling()
        app.sosController.startPolling()
        settle()
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        // The deadline is 15 s of wall-clock time, not frames. Each step sleeps, so slow answers
        // still get their time.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            if (cond()) return
            step()
        }
        fail("no llegó: $what\npantalla: ${screenText()}")
    }

    fun waitForText(text: String) = waitFor(text) { screenText().contains(text) }

    /**
     * Compose roots can sit anywhere in the view tree, so all of them are collected depth-first.
     */
    private fun roots(v: View): List<RootForTest> = when {
        v is RootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    fun nodes() = roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    /**
     * Both text and content description count as words, so the SOS button is found by "Botón SOS".
     */
    private fun SemanticsNode.words() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun screenText() = nodes().flatMap { it.words() }.joinToString("\n")

    /**
     * Matches a whole text exactly. With clickable, only a node with an OnClick action qualifies.
     * If nothing matches, it throws with the screen text.
     */
    fun node(text: String, clickable: Boolean = false) =
        nodes().firstOrNull { n -> n.words().any { it == text } && (!clickable || SemanticsActions.OnClick in n.config) }
            ?: throw AssertionError("sin \"$text\" en pantalla:\n${screenText()}")

    fun click(text: String) {
        // Runs the semantics click action directly instead of sending touches, then settles.
        node(text, clickable = true).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** A finger on the node, held for [ms] of the app's clock, then lifted. */
    fun hold(text: String, ms: Long) {
        val n = node(text)
        // Touches go to the Compose view that owns the node, at its center in root coordinates.
        val view = n.root as View
        val c = n.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        // Every event shares the down time, so they form one gesture.
        fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, c.x, c.y, 0))
        touch(MotionEvent.ACTION_DOWN)
        var held = 0L
        // Held time is counted in frames. For example, 3000 ms becomes 188 frames of 16 ms, which
        // is 3008 ms.
        while (held < ms) { step(); held += FRAME_MS }
        touch(MotionEvent.ACTION_UP)
        settle()
    }

    /** What the browser gets back from the Guía link page: angelguard://bind?bind=TOKEN. */
    fun guiaLink(): Uri = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url(PanicApi.VINCULAR_URL).build()).execute()
        .use { Uri.parse(it.header("Location")) }

    /** This phone joins the Guía network as a person does: the link page, back by deep link, enrol in Yo. */
    fun linkAndEnrol() {
        // newIntent delivers the deep link to the running activity, as a browser coming back
        // would.
        controller.newIntent(Intent(Intent.ACTION_VIEW, guiaLink()))
        waitForText("Vinculado — no enrolado")
        click("Enrolarme en la red")
        waitForText("Enrolado en la red")
    }

    @After
    fun forgetDevice() {
        // Compose's frame dispatcher outlives the test: leave no frame pending for the next one.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        settle()
        // Each test is a new phone: its own device key, so a new Candado user, and an empty inbox.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("com.briberia.angelguard.identity.ec.p256")
        runBlocking { app.noticesDataStore.edit { it.clear() } }
    }

    companion object {
        /**
         * About one frame at 60 Hz. step and hold count the app's time in these.
         */
        const val FRAME_MS = 16L

        /**
         * Runs once per test class, before any launch.
         */
        @JvmStatic
        @BeforeClass
        fun standIns() = StandIns.start()
    }
}
