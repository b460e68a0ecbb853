package com.bradania.zotero.reading

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.bradania.zotero.reader.ReadingFigureAction
import com.bradania.zotero.reading.citation.ReadingInlineLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun markableTextResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? {
  return state.value
}

private fun markableTextWidth(state: MutableFloatState): Float {
  return state.floatValue
}

// Stores the new layout and, when the text carries inline math, the width it was laid out at.
private fun onMarkableTextLaidOut(
  registry: ReadingTextRegistry?,
  item: ReadingItem,
  list: List<InlineMathSpan>,
  density: Density,
  state: MutableState<TextLayoutResult?>,
  state1: MutableFloatState,
  layout: TextLayoutResult
) {
  state.value = layout
  registry?.textLaidOut(item.id, layout)
  if (list.isNotEmpty()) {
    // Updating only when the width changes avoids a state write, and the recomposition it
    // triggers, on every relayout. The factor density × fontScale is pixels per sp, e.g. 2.75 ×
    // 1.0 = 2.75.
    val width = InlineMath.layoutWidthSp(layout.layoutInput.constraints.maxWidth, density.density * density.fontScale)
    if (width != null && width != markableTextWidth(state1)) state1.floatValue = width
  }
}

private fun drawMarkableSelection(
  selection: ReadingRowSelection?,
  s: String,
  color: Color,
  handleColor: Color,
  state: MutableState<TextLayoutResult?>,
  scope: ContentDrawScope
) {
  val result = markableTextResult(state)
  // A missing layout, or an empty or reversed selection, draws the text with no highlight or
  // handles.
  if (result == null || selection == null || selection.end <= selection.start) {
    scope.drawContent()
    return
  }
  // Selection offsets may be stale for the current text, so both ends are clamped before querying
  // the layout. Clamping end to start or above means the range is never reversed.
  val start = selection.start.coerceIn(0, s.length)
  val end = selection.end.coerceIn(start, s.length)
  // Drawing the highlight before drawContent keeps it behind the glyphs, and the handles after it
  // keep them on top.
  scope.drawPath(result.getPathForRange(start, end), color)
  scope.drawContent()
  if (selection.holdsStart) {
    drawSelectionHandle(scope, result.getCursorRect(start), true, handleColor)
  }
  if (selection.holdsEnd) {
    drawSelectionHandle(scope, result.getCursorRect(end), false, handleColor)
  }
}

private val SEARCH_CURRENT = Color(0xFFFF7A00).copy(alpha = 0.35f)
private val SEARCH_HIT = Color(0xFFFFD60A).copy(alpha = 0.35f)

fun AnnotatedString.Builder.addSearchStyles(
  text: String,
  hits: List<ReadingSearch.Hit>,
  current: ReadingSearch.Hit?,
) {
  for (hit in hits) {
    // Hits are clamped the same way, and any that become empty are skipped.
    val start = hit.start.coerceIn(0, text.length)
    val end = hit.end.coerceIn(start, text.length)
    if (end <= start) continue
    addStyle(
      SpanStyle(background = if (hit == current) SEARCH_CURRENT else SEARCH_HIT),
      start,
      end,
    )
  }
}

fun AnnotatedString.Builder.addLinkStyles(
  text: String,
  links: List<ReadingInlineLink>,
  color: Color,
) {
  for (link in links) {
    val start = link.start.coerceIn(0, text.length)
    val end = link.end.coerceIn(start, text.length)
    if (end <= start) continue
    addStyle(SpanStyle(color = color, textDecoration = TextDecoration.Underline), start, end)
  }
}

private fun inlineMathBitmapProducer(
  load: suspend (Int, RectF, Float) -> Bitmap?,
  span: InlineMathSpan,
  pxPerPoint: Float,
): suspend ProduceStateScope<Bitmap?>.() -> Unit = {
  value = withContext(Dispatchers.Default) {
    InlineMath.crop(load(span.item, span.rect, pxPerPoint))
  }
}

private fun inlineMathContent(
  math: List<InlineMathSpan>,
  bodySp: Float,
  maxWidthSp: Float,
  pxPerSp: Float,
  color: Color,
  load: suspend (Int, RectF, Float) -> Bitmap?,
): Map<String, InlineTextContent> {
  val mapped = mutableMapOf<String, InlineTextContent>()
  for ((index, span) in math.withIndex()) {
    // Suppressed spans get no inline content.
    if (span.suppressed) continue
    val (widthSp, heightSp) = InlineMath.displaySize(span, bodySp, maxWidthSp)
    val pxPerPoint = InlineMath.pxPerPoint(span, widthSp, pxPerSp)
    // Keys use the span's index in the full list, so skipped suppressed spans leave gaps instead
    // of shifting later keys.
    mapped[InlineMath.key(index)] = InlineTextContent(
      Placeholder(widthSp.sp, heightSp.sp, PlaceholderVerticalAlign.TextCenter),
    ) {
      renderInlineMath(span, pxPerPoint, load, color, it)
    }
  }
  return mapped
}

@Composable
private fun renderInlineMath(
  span: InlineMathSpan,
  pxPerPoint: Float,
  load: suspend (Int, RectF, Float) -> Bitmap?,
  color: Color,
  contentId: String
) {
  // Changing the loader, span or scale builds a new producer, which restarts produceState.
  val producer = remember(load, span, pxPerPoint) { inlineMathBitmapProducer(load, span, pxPerPoint) }
  val bitmap = produceState<Bitmap?>(null, span, pxPerPoint, producer).value
  if (bitmap != null) {
    Image(
      bitmap = bitmap.asImageBitmap(),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Fit,
      colorFilter = ColorFilter.tint(color),
    )
  }
}

fun List<ReadingInlineLink>.linkAt(offset: Int): ReadingInlineLink? =
  firstOrNull { offset in it.start until it.end }

@Composable
fun Modifier.textInk(controller: ReadingInkController?, input: ReadingColumnInput, item: ReadingItem, result: TextLayoutResult?, fontSize: TextUnit, baseSize: TextUnit): Modifier {
  // Without a controller the modifier is returned unchanged.
  if (controller == null) return this
  val density = LocalDensity.current
  val fontSizePx = with(density) { fontSize.toPx() }
  val baseSizePx = with(density) { baseSize.toPx() }
  val layout = remember(result, fontSizePx) { result?.let { ReadingTextLayout.from(it, fontSizePx) } }
  val geometry: () -> InkGeometry? = remember(result, layout, fontSizePx, baseSizePx, item) {
    {
      // Geometry is null until the text has been laid out.
      if (result == null || layout == null) null
      else InkGeometry.Text(layout, fontSizePx, baseSizePx, result.size.width, result.size.height, item.inkBasis)
    }
  }
  return readingInk(controller, input, item, geometry)
}

@Composable
private fun FigureCardMenu(expanded: Boolean, isTable: Boolean, offset: DpOffset, onDismiss: () -> Unit, onAction: (ReadingFigureAction) -> Unit) {
  DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, offset = offset) {
    FigureCardMenuContent(isTable, onAction)
  }
}
