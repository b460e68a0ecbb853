package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.citation.ReadingInlineLink
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn

private val ReadAloudTint = Color(0x807DBEFF)    // half-alpha background tint for the word being read aloud

/** Text where a highlighted character can be tapped to open that highlight. */

@Composable
fun MarkableText(
    item: ReadingItem,
    env: ReadingRowEnv,
    block: SourceBlock?,
    annotations: List<StoredHighlight>,
    selection: ReadingRowSelection?,
    searchHits: List<ReadingSearch.Hit>,
    currentSearchHit: ReadingSearch.Hit?,
    links: List<ReadingInlineLink>,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier,
    text: String = item.text.orEmpty(),
    /** Captions take neither the ink layer nor text registration. */
    caption: Boolean = false,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    /** TTS word range while this block is being read aloud, or null. Gets a
     *  low-alpha background tint that does not occlude the text. */
    spokenRange: IntRange? = null,
    /** Defaults to the theme's onSurface colour. */
    color: Color = MaterialTheme.colorScheme.onSurface,
    textAlign: TextAlign? = null,
    /** Base size handed to the ink layer. */
    inkBaseSize: TextUnit = 18.sp,
    inlineMath: List<InlineMathSpan> = emptyList(),
    scripts: List<ScriptRun> = emptyList(),
) {
    // Captions take neither the ink layer nor text registration.
    val ink = if (caption) null else env.ink
    val textRegistry = if (caption) null else env.textRegistry
    val t = MaterialTheme.colorScheme
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Duplicates by id are dropped so one highlight is never painted twice, which would stack its
    // translucent fill.
    val highlights = remember(block, annotations) {
        if (block == null) emptyList()
        else annotations.distinctBy { it.id }
            .filter { AnnotationKind.isTextMarkup(it.kind) }
            .mapNotNull { a -> block.markupRange(a)?.let { a to it } }
    }
    // Only the formula spans that fit this text.
    val usableMath = remember(inlineMath, text) {
        InlineMath.usable(inlineMath, text.length)
    }
    // Only the script runs that fit this text and the usable formulas.
    val usableScripts = remember(scripts, text, usableMath) {
        ReadingScripts.usable(scripts, text.length, usableMath)
    }
    // The theme's primary colour is a key so link styles follow a theme change.
    val annotated = remember(text, usableScripts, usableMath, links, t.primary, spokenRange, highlights, searchHits, currentSearchHit) {
        buildAnnotatedString {
            val shown = ReadingScripts.shownText(text, usableScripts)
            if (usableMath.isEmpty()) {
                append(shown)
            } else {
                appendWithInlineMath(this, shown, usableMath)
            }
            addScriptStyles(this, usableScripts, ReadingScripts.Shift.ANDROID)
            addLinkStyles(this, text, links, t.primary)
            // Stored highlights first, search hits on top.
            for ((a, range) in highlights) {
                // Clamped because a stored range can run past this text's length.
                val s = range.first.coerceIn(0, text.length)
                // Stored ranges are inclusive, so one is added to get the exclusive end; for 3..7
                // that gives s=3, e=8. An inverted range is clamped to e=s and skipped.
                val e = (range.last + 1).coerceIn(s, text.length)
                if (s < e) {
                    val c = Color(a.colorArgb)
                    addStyle(
                        if (a.kind == "underline") SpanStyle(color = c.copy(alpha = 1f), textDecoration = TextDecoration.Underline)
                        else SpanStyle(background = c.copy(alpha = 0.35f)),
                        s, e,
                    )
                }
            }
            // Added after stored highlights and before search hits, so a search hit still shows
            // over the spoken word.
            if (spokenRange != null) {
                val s = spokenRange.first.coerceIn(0, text.length)
                val e = (spokenRange.last + 1).coerceIn(s, text.length)
                if (e > s) addStyle(SpanStyle(background = ReadAloudTint), s, e)
            }
            addSearchStyles(this, text, searchHits, currentSearchHit)
        }
    }
    val drawSelectionTint = t.primary.copy(alpha = 0.30f)
    // The tap handler is keyed only on block and highlights, so links are read through this state
    // to stay current without restarting gesture detection.
    val latestLinks by rememberUpdatedState(links)
    // Laid-out width, handed to the inline formula content.
    var width by remember { mutableFloatStateOf(0f) }
    val boxDensity = LocalDensity.current
    val inlineContent = if (usableMath.isEmpty()) {
        emptyMap()
    } else {
        // Keyed on width, so formula content is rebuilt when the laid-out width changes.
        remember(usableMath, fontSize, width, color, boxDensity) {
            // Scaling by fontScale as well as density gives the px-per-sp factor the formula
            // content sizes against.
            val density = boxDensity.density * boxDensity.fontScale
            inlineMathContent(usableMath, fontSize.value, width, density, color, env.figures.inlineMath)
        }
    }
    Text(
        text = annotated,
        // Selection is drawn before the text, translucent over the background,
        // so the letters stay legible.
        modifier = modifier
            .onPlaced { textRegistry?.textPlaced(item.id, it) }
            .drawWithContent {
                val s = selection
                val lay = layout
                if (s != null && lay != null && text.isNotEmpty()) {
                    val (a, b) = s.range(text.length)
                    // An empty selection draws neither tint nor handles.
                    if (a < b) {
                        val p = lay.getPathForRange(a, b)
                        drawPath(p, color = drawSelectionTint)
                        // Handles at both ends of the selection.
                        val start = lay.getCursorRect(a)
                        val end = lay.getCursorRect(b)
                        drawLine(t.primary, start.topCenter, start.bottomCenter, strokeWidth = 2f)
                        drawLine(t.primary, end.topCenter, end.bottomCenter, strokeWidth = 2f)
                    }
                }
                drawContent()
            }
            .pointerInput(block, highlights) {
                detectTapGestures { pos ->
                    val lay = layout ?: return@detectTapGestures
                    val off = lay.getOffsetForPosition(pos)
                    // Links win over highlights on the same character.
                    linkAt(latestLinks, off)?.let { env.onLinkTap(it); return@detectTapGestures }
                    // On overlapping highlights the first in annotation order wins; r is
                    // inclusive, matching the end used for painting.
                    highlights.firstOrNull { (_, r) -> off in r }?.let { (a, _) -> env.onMarkupTap(a); return@detectTapGestures }
                    // Nothing here: report a blank tap.
                    env.onBlankTap()
                }
            }
            .textInk(ink, env.input, item, layout, fontSize, inkBaseSize),
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        lineHeight = lineHeight,
        inlineContent = inlineContent,
        onTextLayout = {
            textRegistry?.textLaidOut(item.id, it)
            if (usableMath.isNotEmpty()) width = it.size.width / boxDensity.density
            layout = it
        },
    )
}
