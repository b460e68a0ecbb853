package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.ArmedTool
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderTool
import kotlin.math.max
import kotlin.math.min

/** The column gesture mode of an armed tool; tools without one map to [ReadingToolMode.NONE]. */
val ArmedTool.readingToolMode: ReadingToolMode
  get() =
      when (this) {
        // Only a sticky Place matches; a free-text Place maps to NONE.
        ArmedTool.Place(ArmedTool.PlaceKind.STICKY) -> ReadingToolMode.STICKY
        is ArmedTool.Area -> ReadingToolMode.AREA
        else -> ReadingToolMode.NONE
      }

/** Modes whose arming takes the column away from text selection and link taps. */
val ArmedTool.ownsReadingColumn: Boolean
  get() = readingToolMode != ReadingToolMode.NONE || this == ArmedTool.Marker

/**
 * The tool-mode column's pointer behavior. [input] decides who owns each gesture: a sticky owner
 * places on release, an area owner reports a live band and the finished sweep; any other owner's
 * gestures are left untouched.
 */
fun Modifier.readingAnnotationTools(
    input: ReadingColumnInput,
    onBand: (Rect?) -> Unit,
    onTap: (Offset) -> Unit,
    onSweep: (start: Offset, end: Offset) -> Unit,
): Modifier =
    pointerInput(input) {
      // For example, at density 2.75 a sweep starts after 16.5 px. This is recomputed only when
      // input changes.
      val sweepMin = density * SWEEP_MIN_DP
      awaitEachGesture {
        // Initial pass with requireUnconsumed = false sees every down before the column's own
        // handlers, even one already consumed.
        val down =
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        when (input.owner(down.type, currentEvent.buttons.isSecondaryPressed)) {
          ReadingColumnOwner.STICKY -> {
            // Commit on release; a second pointer or a move past touch slop cancels the placement.
            while (true) {
              val event = awaitPointerEvent(PointerEventPass.Initial)
              // If the pointer vanishes from the event, the gesture ends without placing.
              val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
              if (event.changes.count { it.pressed } >= 2) return@awaitEachGesture
              if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                return@awaitEachGesture // scroll wins over placement
              }
              if (!change.pressed) {
                change.consume()
                // Places at the down position; the release point may differ by up to touch slop.
                onTap(down.position)
                return@awaitEachGesture
              }
            }
          }
          ReadingColumnOwner.AREA -> {
            down.consume()
            var last = down.position
            var swept = false
            try {
              while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Every change is consumed so the column's scroll and selection never see an area
                // gesture.
                event.changes.forEach { it.consume() }
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                // The break comes before last is updated, so the sweep ends at the last pressed
                // position, not the release position.
                if (!change.pressed) break
                last = change.position
                // Once latched, swept stays true, so dragging back inside sweepMin keeps showing
                // the band.
                if (!swept && (last - down.position).getDistance() >= sweepMin) swept = true
                if (swept) {
                  onBand(
                      Rect(
                          min(down.position.x, last.x),
                          min(down.position.y, last.y),
                          max(down.position.x, last.x),
                          max(down.position.y, last.y),
                      ))
                }
              }
            } finally {
              // The band is cleared on release and on cancellation alike.
              onBand(null)
            }
            // Reached only on a normal exit; a cancelled gesture still clears the band but never
            // reports a sweep.
            if (swept) onSweep(down.position, last)
          }
          else -> Unit // other owners: untouched
        }
      }
    }

/** Live band for an in-flight area sweep, in column coordinates. */
fun Modifier.readingSweepBand(band: () -> Rect?): Modifier =
    drawWithContent {
      // The band is drawn over the content, as a translucent fill and then a 1 dp outline.
      drawContent()
      val rect = band() ?: return@drawWithContent
      drawRect(
          color = Color(1f, 0.9f, 0f, 0.28f),
          topLeft = rect.topLeft,
          size = rect.size,
      )
      drawRect(
          color = Color(0xFFFFCC00),
          topLeft = rect.topLeft,
          size = rect.size,
          style = Stroke(width = 1f * density),
      )
    }

/**
 * Turns a finished column sweep into a reading area. Corners go through [mapper] with [snapPx];
 * sweeps whose corners don't map, span two pages, or are no larger than [MIN_AREA_PT] on a side
 * are dropped.
 */
internal fun commitReadingSweep(
    mapper: ReadingPdfMapper,
    controller: ReaderController,
    start: Offset,
    end: Offset,
    snapPx: Float,
): Boolean {
  // Corners are ordered on screen before mapping, so first is the top-left of the sweep.
  val first = mapper.pdfPoint(Offset(min(start.x, end.x), min(start.y, end.y)), snapPx) ?: return false
  val last = mapper.pdfPoint(Offset(max(start.x, end.x), max(start.y, end.y)), snapPx) ?: return false
  if (first.page != last.page) return false
  val box = ReadingPdfBox.of(first.x, first.y, last.x, last.y)
  // The comparison is strict, so a side of exactly 8 pt is dropped.
  if (box.width <= MIN_AREA_PT || box.height <= MIN_AREA_PT) return false
  // The controller takes the page index one below the mapper's page.
  return controller.addReadingArea(first.page - 1, box.minX, box.minY, box.maxX, box.maxY)
}

/** Whether [tool] can be offered in the current layout. */
fun readingToolAvailable(
    tool: ReaderTool,
    split: Boolean,
    sidebarAvailable: Boolean,
    inkAvailable: Boolean,
): Boolean =
    when (tool) {
      ReaderTool.FREE_TEXT -> split
      ReaderTool.ANNOTATION_LIST,
      ReaderTool.FIGURES_LIST -> sidebarAvailable
      ReaderTool.PEN -> inkAvailable
      else -> true
    }

/** Runs a toolbar tool: arms or toggles a column mode, opens a panel, or marks the selection. */
fun runReadingTool(
    tool: ReaderTool,
    controller: ReaderController,
    ink: ReadingInkController?,
    actions: ReadingToolActions,
) {
  when (tool) {
    // Free text is armed rather than toggled, so choosing it again keeps it armed.
    ReaderTool.FREE_TEXT -> controller.arm(ArmedTool.Place(ArmedTool.PlaceKind.FREE_TEXT))
    ReaderTool.ANNOTATION_LIST -> controller.showSidebar(ReaderController.SidebarTab.ANNOTATIONS)
    ReaderTool.FIGURES_LIST -> controller.showSidebar(ReaderController.SidebarTab.FIGURES)
    ReaderTool.PEN -> {
      // With ink missing or unavailable, the pen tool does nothing.
      if (ink != null && ink.available) ink.toggle(ReadingInkController.Tool.PEN)
    }
    ReaderTool.FIND -> actions.toggleSearch()
    ReaderTool.HIGHLIGHT,
    ReaderTool.UNDERLINE -> {
      val kind = if (tool == ReaderTool.UNDERLINE) "underline" else "highlight"
      // Without a selection to mark, arm a hint for the markup kind instead.
      if (!actions.markSelection(kind)) controller.arm(ArmedTool.MarkupHint(kind))
    }
    ReaderTool.STICKY -> controller.toggle(ArmedTool.Place(ArmedTool.PlaceKind.STICKY))
    ReaderTool.RECT_HIGHLIGHT -> controller.toggle(ArmedTool.Area(false))
    ReaderTool.IMAGE -> controller.toggle(ArmedTool.Area(true))
    ReaderTool.INK_COLOR -> actions.openPalette()
    ReaderTool.HIGHLIGHT_PEN -> controller.toggle(ArmedTool.Marker)
    ReaderTool.OUTLINE -> actions.openOutline()
    ReaderTool.SYNC -> controller.syncAnnotations(Analytics.SyncTrigger.MANUAL)
  }
}

private const val MIN_AREA_PT = 8.0
private const val SWEEP_MIN_DP = 6f
const val SWEEP_SNAP_DP = 60f
