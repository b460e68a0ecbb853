/*
 * Drives PdfPageView with synthetic MotionEvents on a 600 by 800 view and records what its
 * listeners receive. Robolectric's main looper stays paused, so idle advances the clock and runs
 * due callbacks. That is what lets timed gestures resolve, such as tap confirmation, double taps,
 * long presses and flings. Each test sets its listeners and a layout before sending touches, and
 * reads results from the recorded lists.
 */
package com.bradania.zotero.reader

import android.app.Application
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.pdf.DocViewport
import com.bradania.zotero.pdf.PageLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page view's touches reach its listeners: scrolling, taps on marks and links, zoom, tools. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PdfPageViewTest {
    /**
     * Calling layout directly gives the view its size without attaching it to a window.
     */
    private val view = PdfPageView(ApplicationProvider.getApplicationContext()).apply { layout(0, 0, 600, 800) }
    /**
     * Every viewport change is appended here; assertions read the latest.
     */
    private val viewports = mutableListOf<DocViewport>()
    /**
     * Pages the same size as the view make the fitted scale exactly 1.
     */
    private val pages = List(3) { Size(600, 800) }

    init {
        view.setOnViewportChanged { viewports += it }
    }

    /**
     * idleFor moves the clock forward and runs every main-looper task that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun send(action: Int, x: Float, y: Float, down: Long) {
        // All events of one gesture share the same down time, so the view treats them as a single
        // gesture.
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * Holding for only 30 ms keeps the press well short of a long press.
     */
    private fun tap(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, x, y, down)
        idle(30)
        send(MotionEvent.ACTION_UP, x, y, down)
    }

    /** A slow drag that rests at its end, so it ends without a fling. */
    private fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val down = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, fromX, fromY, down)
        // Eight moves 16 ms apart spread the drag over about one frame interval each.
        for (step in 1..8) {
            idle(16)
            send(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 8, fromY + (toY - fromY) * step / 8, down)
        }
        // Resting 200 ms, then sending a move at the end point, leaves near-zero recent velocity
        // when the finger lifts.
        idle(200)
        send(MotionEvent.ACTION_MOVE, toX, toY, down)
        send(MotionEvent.ACTION_UP, toX, toY, down)
    }

    @Test
    fun scrollsTheColumnAndPassesTapsToMarksLinksAndTheBlankPage() {
        val blank = mutableListOf<Boolean>()
        val links = mutableListOf<LinkTarget>()
        val marks = mutableListOf<String?>()
        view.setOnBlankTap { blank += it }
        view.setOnLinkTap { links += it }
        view.setOnHighlightTap { marks += it }
        view.setLayout(PageLayout.column(pages), 0)
        // Three 600-wide pages fit the 600-wide view at scale 1, from the top.
        assertEquals(DocViewport(1f, 0f, 0f, 600, 800), viewports.last())

        // Dragging the finger 400 pixels up scrolls the column down by 400.
        drag(300f, 600f, 300f, 200f)
        assertEquals(400f, viewports.last().offsetY, 1f)

        view.setLinks(listOf(LinkBox(100f, 100f, 200f, 150f, LinkTarget.Page(2, null))))
        view.showHighlights(
            listOf(PdfPageView.HighlightBox("h1", Rect(100, 300, 300, 340), "highlight", 0x66FFEB3B, false, null, 0f, false, 0f)),
        )
        idle(200)
        // Each single tap is confirmed once the double-tap window has passed.
        tap(150f, 120f)
        // Waiting 400 ms outlasts the double-tap window, so the first tap is confirmed before the
        // second starts.
        idle(400)
        tap(150f, 320f)
        idle(400)
        assertEquals(listOf<LinkTarget>(LinkTarget.Page(2, null)), links)
        assertEquals(listOf<String?>("h1"), marks)
        // With the mark selected, a tap on bare page only clears it; the next reaches the page.
        view.setSelectedHighlight("h1")
        tap(450f, 700f)
        idle(400)
        // The tap on bare page produced a null mark, and nothing was added to the blank list.
        assertEquals(listOf<String?>("h1", null), marks)
        view.setSelectedHighlight(null)
        tap(450f, 700f)
        idle(400)
        // Only the second bare-page tap reaches the blank-tap listener.
        assertEquals(listOf(false), blank)
    }

    @Test
    fun doubleTapZoomsAboutThePointAndToggleZoomFitsAgain() {
        view.setLayout(PageLayout.column(pages), 0)
        idle(200)
        // The two taps are 50 ms apart, inside the double-tap window, and both land on the view's
        // centre.
        tap(300f, 400f)
        idle(50)
        tap(300f, 400f)
        assertTrue(view.isZoomed)
        assertEquals(2f, viewports.last().scale)
        // The point under the taps stays put: 300 * 2 - 300 = 300.
        assertEquals(300f, viewports.last().offsetX, 0.5f)
        // toggleZoom from the zoomed state returns to the fitted scale of 1.
        view.toggleZoom()
        assertFalse(view.isZoomed)
        assertEquals(1f, viewports.last().scale)
    }

    @Test
    fun armedToolsTakeTheTouches() {
        val strokes = mutableListOf<List<PdfPageView.InkSample>>()
        val erased = mutableListOf<Pair<Float, Float>>()
        val rects = mutableListOf<Rect>()
        val placed = mutableListOf<Pair<Float, Float>>()
        view.setOnInkStrokeFinished { strokes += it }
        view.setOnEraseAt { x, y -> erased += x to y }
        view.setOnRectSelected { rects += it }
        view.setOnPlacementTap { x, y -> placed += x to y }
        view.setLayout(PageLayout.column(pages), 0)

        view.setArmedTool(ArmedTool.Pen)
        // With the pen armed, the drag becomes a stroke whose first and last samples are the
        // drag's ends.
        drag(100f, 100f, 300f, 200f)
        assertEquals(1, strokes.size)
        assertEquals(100f to 100f, strokes[0].first().x to strokes[0].first().y)
        assertEquals(300f to 200f, strokes[0].last().x to strokes[0].last().y)
        // The pen wrote rather than scrolled.
        assertEquals(0f, viewports.last().offsetY)

        view.setArmedTool(ArmedTool.Eraser)
        drag(50f, 50f, 60f, 60f)
        // The eraser reports the point where the finger went down first.
        assertTrue(erased.first() == 50f to 50f)

        view.setArmedTool(ArmedTool.Area(false))
        drag(100f, 100f, 300f, 250f)
        // The area tool turns the drag's start and end corners into one rectangle.
        assertEquals(listOf(Rect(100, 100, 300, 250)), rects)

        view.setArmedTool(ArmedTool.Place(ArmedTool.PlaceKind.STICKY))
        tap(200f, 220f)
        assertEquals(listOf(200f to 220f), placed)
    }

    @Test
    fun longPressSelectsTextAndItsDragExtendsTheSelection() {
        val calls = mutableListOf<String>()
        view.setOnSelectionStart { x, y -> calls += "start $x $y" }
        view.setOnSelectionExtend { x, y, movingStart -> calls += "extend $x $y $movingStart" }
        view.setOnSelectionSettled { calls += "settled" }
        // The ink long-press listener answers false. With that, the long press is expected to
        // start a text selection.
        view.setOnInkLongPress { _, _ -> false }
        view.setLayout(PageLayout.column(pages), 0)
        val down = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, 200f, 300f, down)
        // Holding 700 ms passes the long-press timeout, so selection starts at the down point.
        idle(700)
        send(MotionEvent.ACTION_MOVE, 260f, 320f, down)
        send(MotionEvent.ACTION_UP, 260f, 320f, down)
        // The selection's end was extended, not its start, so movingStart is false.
        assertEquals(listOf("start 200.0 300.0", "extend 260.0 320.0 false", "settled"), calls)
    }

    @Test
    fun singlePagesTurnOnASwipeAndOnTheirEdges() {
        val turns = mutableListOf<Int>()
        view.setOnPageTurn { turns += it }
        view.setLayout(PageLayout.screen(1, pages, twoUp = false))
        // A 300-pixel swipe to the left turns forward by 1.
        drag(500f, 400f, 200f, 410f)
        idle(200)
        // A tap near the left edge turns back by 1.
        tap(20f, 400f)
        idle(400)
        assertEquals(listOf(1, -1), turns)
    }
}
