package com.bradania.zotero

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.bradania.zotero.reader.ReaderChromeLayout
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Reads and taps the Compose screens of a running activity through their semantics. */
object AppScreens {
    /** Every Compose root under the activity's window. */
    fun roots(activity: Activity): List<RootForTest> {
        val found = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest) found += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        roots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * The texts on screen, in layout order, once the state changes made off the main thread are
     * sent on (as Compose's test rule does) and the clock is a frame on (Compose recomposes on
     * the frames).
     */
    fun texts(activity: Activity): List<String> {
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        return nodes(activity).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }
    }

    /** Taps the clickable node that shows [text] (itself or a child of it). */
    fun tap(activity: Activity, text: String) {
        ShadowLooper.idleMainLooper()
        fun shows(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                node.children.any(::shows)
        val target = nodes(activity).lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && shows(node)
        } ?: error("nothing to tap shows \"$text\"; on screen: ${texts(activity)}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Waits for [condition], moving the main looper's clock a frame a look; fails with what is on
     * screen. A [frame] moves Compose's test clock as well, and the roots are then laid out:
     * Robolectric draws no frames, so lazy lists compose their rows only when laid out.
     */
    fun waitFor(activity: Activity, frame: (() -> Unit)? = null, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            Snapshot.sendApplyNotifications()
            frame?.invoke()
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (frame != null) roots(activity).forEach { it.measureAndLayoutForTest() }
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out; on screen: ${texts(activity)}")
    }

    /** Waits up to [millis] for [done], looking at the screen every tenth of a second. */
    fun waitUntil(activity: Activity, millis: Long = 30_000, done: (List<String>) -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (done(texts(activity))) return true
            Thread.sleep(100)
        }
        return done(texts(activity))
    }

    /** A press on [view] at ([x], [y]) held [holdMs] (long by default), a moment after the page last moved. */
    fun longPress(view: View, x: Float, y: Float, holdMs: Long = 700) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(ReaderChromeLayout.SETTLE_WINDOW_MS * 2))
        val down = SystemClock.uptimeMillis()
        fun send(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { view.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(holdMs))
        send(MotionEvent.ACTION_UP)
        looper.idleFor(Duration.ofMillis(400))
    }
}
