/*
 * Base class for the circle UI tests, built on AccountUiTest and using its api, server, context
 * and compose handles. Tests seed posts with post, then drive the app with see, press, pickTab and
 * goBack. Every helper advances the compose main clock itself, because the circle screens keep
 * delayed effects running and waiting for idle would not settle. see is the primitive the others
 * build on: it polls a node lookup until the wanted presence holds or the time runs out.
 */
package plan.jiyiho.cn.daymark.circle

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.account.AccountUiTest
import plan.jiyiho.cn.daymark.data.account.AuthResult
import plan.jiyiho.cn.daymark.domain.CirclePost

/** The circle against the stand-in. The screens wait on effect delays, so waiting also moves the compose clock. */
abstract class CircleUiTest : AccountUiTest() {
    /**
     * Posts straight through the api for the given author with no images; the title defaults to
     * empty.
     */
    fun post(author: AuthResult, body: String, tags: List<String> = emptyList(), title: String = ""): CirclePost =
        runBlocking { api.createPost(author.token, title, body, tags, emptyList(), null) }.post

    /**
     * Loops until the lookup's emptiness equals gone, advancing the compose clock 250 ms and
     * sleeping 20 ms of real time per pass; on timeout it prints the semantics tree once, and the
     * check then throws with a message naming the text.
     */
    fun see(text: String, gone: Boolean = false, ms: Long = 30_000, desc: Boolean = false) {
        val end = System.currentTimeMillis() + ms
        while ((if (desc) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text)).fetchSemanticsNodes().isEmpty() != gone) {
            if (System.currentTimeMillis() >= end) println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString())
            check(System.currentTimeMillis() < end) { "'$text' ${if (gone) "still shown" else "not shown"}" }
            compose.mainClock.advanceTimeBy(250)
            Thread.sleep(20)
        }
    }

    /** Taps the last node with [text] (or with that content description). */
    fun press(text: String, desc: Boolean = false) {
        see(text, desc = desc)
        // When several nodes match, the last one in the tree's order is tapped.
        val node = (if (desc) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text)).onLast()
        // Scrolling throws for a node that has no scrollable parent; that failure is ignored and
        // the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.mainClock.advanceTimeBy(500)
    }

    /** Picks a Segmented option through its tab's click action. */
    fun pickTab(label: String) {
        see(label)
        // Finds the Tab-role node containing the label and fires its OnClick action directly,
        // instead of clicking the text node inside it.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasAnyDescendant(hasText(label)))
            .onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(500)
    }

    fun openCircle() = press("圈子")

    /** System back; unlike [back] it does not wait for an idle compose (feeds keep effects running). */
    fun goBack(app: ActivityScenario<MainActivity>) {
        // Sends back through the activity's dispatcher, then moves the clock 600 ms so the
        // navigation can settle.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(600)
    }
}
