/*
 * Abstract Robolectric base for the events screen tests. Subclasses start MainActivity with
 * launch() and then drive Compose only by visible text, content description or index. The compose
 * rule starts no activity of its own, so each test opens its ActivityScenario and is responsible
 * for closing it. Every helper that waits polls with a 30-second limit, because the screens load
 * on their own. The repository and the sample list are built from the same Application, and
 * tearDown calls resetStore after each test.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.SampleEvents
import plan.jiyiho.cn.daymark.data.resetStore

/** MainActivity on the events screens. Tall enough that Home's cards all sit above the floating bottom bar. */
@Config(qualifiers = "w360dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
abstract class EventsUiTest {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Application = RuntimeEnvironment.getApplication()
    val repo = EventRepository(context)
    val samples = SampleEvents.build(context)
    /**
     * The first sample; a plain launch counts as ready once its title shows on Home.
     */
    val voyager = samples.first()

    // FileProvider keeps each authority's roots in a static map, which would still point at an
    // earlier test's data dir (camera target, share file, installer): clear it on both sides.
    private fun fileRoots() = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
    @Before fun setUp() = fileRoots().clear()
    @After fun tearDown() {
        resetStore()
        fileRoots().clear()
        // Cleared here because a test may set this Robolectric property, and system properties
        // outlive a single test in this JVM.
        System.clearProperty("robolectric.pixelCopyRenderMode")
    }

    /**
     * An intent with no extras opens Home, so readiness is voyager's title. Any extras, such as a
     * widget or reminder tap, are expected to land on the detail screen, whose 存为图片 action marks
     * it as shown.
     */
    fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { waitFor(if (intent.extras == null) voyager.title else "存为图片") }
    /**
     * With part true the text matches as a substring. fetchSemanticsNodes gives an empty list, not
     * an error, when nothing matches, which the wait helpers rely on.
     */
    fun count(text: String, part: Boolean = false) = compose.onAllNodesWithText(text, part).fetchSemanticsNodes().size
    fun waitFor(text: String) = compose.waitUntil(30_000) { count(text) > 0 }
    fun waitGone(text: String) = compose.waitUntil(30_000) { count(text) == 0 }
    fun node(text: String, i: Int = 0): SemanticsNodeInteraction {
        waitFor(text)
        // performScrollTo throws when the node has no scrollable ancestor, and runCatching lets
        // the same helper serve fixed nodes. i picks among equal texts in semantics tree order.
        return compose.onAllNodesWithText(text)[i].apply { runCatching { performScrollTo() } }
    }
    fun click(text: String, i: Int = 0) { node(text, i).performClick(); compose.waitForIdle() }
    fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i].apply { performScrollTo() }
    /**
     * Idling inside each poll lets recomposition and pending work settle first, so check reads the
     * state after the last action.
     */
    fun until(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }
    fun stored() = runBlocking { repo.list() }
    /**
     * Throws NoSuchElementException when no stored event has that id.
     */
    fun event(id: String) = stored().first { it.id == id }
    fun back() = compose.onNodeWithContentDescription("返回").performClick()
    fun openDetail(title: String = voyager.title) { click(title); waitFor("存为图片"); compose.waitForIdle() }

    /**
     * Real JPEG bytes from a 40×30 bitmap at quality 90, so any decoder the app uses can read
     * them.
     */
    fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** A JPEG behind a content Uri, as the system photo picker hands one out. */
    fun picture(name: String): Intent {
        val uri = Uri.parse("content://media/picker/$name")
        val bytes = jpeg()
        // The supplier makes a new stream on every open, so the app can read the Uri more than
        // once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return Intent().setData(uri)
    }

    /** The activity the app last started for a result (a picker, the camera). */
    fun asked(scenario: ActivityScenario<MainActivity>): Intent {
        compose.waitForIdle()
        lateinit var intent: Intent
        // Takes the next recorded start-for-result from the shadow; receiveResult later matches on
        // this intent to find the pending request.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivityForResult.intent }
        return intent
    }

    /**
     * By default this answers the request just recorded. Passing intent answers an earlier request
     * after asked() has already taken it.
     */
    fun answer(scenario: ActivityScenario<MainActivity>, data: Intent?, intent: Intent = asked(scenario)) {
        scenario.onActivity { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, data) }
        compose.waitForIdle()
    }
}
