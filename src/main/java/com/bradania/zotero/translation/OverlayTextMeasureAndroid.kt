package com.bradania.zotero.translation

import android.graphics.Paint
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import com.bradania.zotero.reading.ReadingScripts
import com.bradania.zotero.reading.ScriptRun
import kotlin.math.ceil

object OverlayTextMeasureAndroid : OverlayTextMeasure {

    // Measure at a fixed scale and divide the height back by it.
    const val SCALE = 4f
    // "No wrap" width in measured units.
    private const val UNWRAPPED_WIDTH = 1_000_000

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The shared paint's textSize is changed on every call, so concurrent calls must not
     * interleave.
     */
    override fun height(text: String, fontSize: Float, width: Float): Float = synchronized(paint) {
        if (text.isEmpty()) return 0f
        paint.textSize = fontSize * SCALE
        // Example: width 120.5 at SCALE 4 gives 482 units; zero or negative widths are clamped to
        // 1.
        val widthPx = if (width == Float.POSITIVE_INFINITY) UNWRAPPED_WIDTH
        else (width * SCALE).toInt().coerceAtLeast(1)
        val layout = layout(text, paint, widthPx)
        // Example: a layout 96 units tall returns 24.
        layout.height / SCALE
    }

    /** Left-aligned StaticLayout without font padding. */
    fun layout(text: CharSequence, paint: TextPaint, widthUnits: Int, spacing: Float = 1f): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, widthUnits)
            .setIncludePad(false)
            .setLineSpacing(0f, spacing)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()

    /** Colours the `label` and `caution` ranges and raises the `scripts`
     *  `[start, end)` runs; returns `text` unchanged when there is nothing to
     *  style. */
    fun styled(text: String, label: IntRange?, labelColor: Int, scripts: List<ScriptRun>, caution: IntRange? = null, cautionColor: Int = 0): CharSequence {
        // Returning the plain String skips building a span copy.
        if (label == null && caution == null && scripts.isEmpty()) return text
        val sp = SpannableString(text)
        // IntRange is inclusive and spans are end-exclusive, hence last + 1; script runs are
        // already end-exclusive.
        label?.let { sp.setSpan(ForegroundColorSpan(labelColor), it.first, it.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        caution?.let { sp.setSpan(ForegroundColorSpan(cautionColor), it.first, it.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        for (r in scripts) {
            sp.setSpan(SuperscriptSpan(), r.start, r.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sp
    }

    /** Raises a run by the Android script rise and shrinks its text. */
    private class SuperscriptSpan : MetricAffectingSpan() {
        /**
         * Applied while measuring too, so the laid-out size reflects the raised, smaller run.
         */
        override fun updateMeasureState(p: TextPaint) = raise(p)
        override fun updateDrawState(p: TextPaint) = raise(p)
        private fun raise(p: TextPaint) {
            // Negative baselineShift raises the run.
            p.baselineShift += ceil(p.ascent() * ReadingScripts.Shift.ANDROID.rise.multiplier).toInt()
            // Shrinking after the shift keeps the rise based on the full-size ascent.
            p.textSize *= 0.7f
        }
    }
}
