package com.bradania.zotero.reader

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import com.bradania.zotero.ui.FoldSplit
import kotlin.math.max

/**
 * Hosts the primary and secondary PdfPageViews side by side, separated by a thin divider.
 *
 * When [swapped], the pane order is reversed, so the secondary pane leads.
 *
 * The panes normally share the width equally; with a [foldDivider] and both panes
 * visible they are sized to either side of the hinge, with the divider covering it.
 */
class ReaderPaneHost(context: Context) : LinearLayout(context) {

    val primary = PdfPageView(context)
    val secondary = PdfPageView(context)

    private val divider = View(context).apply { setBackgroundColor(0xFF9E9E9E.toInt()) }

    /** Whether the secondary pane leads instead of the primary. */
    private var swapped = false
    private var foldDivider: FoldSplit.Divider? = null

    private val reorderOffsets = HashMap<View, Float>()
    private val railSlides = HashMap<View, Float>()
    private val railAnimators = HashMap<View, ValueAnimator>()

    private val surroundPaint = Paint()
    private var railOnRight = false
    private var railStepsAside = true
    private var railInsetPx = 0
    private var railCoverOnRight = false
    private var railCoverPx = 0f
    var onSlotsLaidOut: ((PaneSlots?) -> Unit)? = null
    var onPaneTouched: ((ReaderPane) -> Unit)? = null

    /**
     * Locks the divider to the fold hinge, measuring the two panes unequally around it,
     * or null for the plain 50/50 split. Forces a re-measure so the widths snap to it.
     */
    fun setFoldDivider(divider: FoldSplit.Divider?) {
        if (foldDivider == divider) return
        foldDivider = divider
        requestLayout()
    }

    init {
        orientation = HORIZONTAL
        addView(primary, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(divider, LayoutParams(DIVIDER_WIDTH_PX, LayoutParams.MATCH_PARENT))
        addView(secondary, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        // The host starts in single view. This call also gives the panes their initial rail
        // margins.
        setSecondaryVisible(false)
        // LinearLayout with no divider drawable skips onDraw. Without this line, the surround fill
        // would never be painted.
        setWillNotDraw(false)
    }

    /**
     * Fold widths must be written into the layout params before super.onMeasure, because
     * LinearLayout reads width and weight during this same pass. Setting them later would leave
     * the panes one layout behind the hinge.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        applyFoldWidths(MeasureSpec.getSize(widthMeasureSpec))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Sizes the panes from [foldDivider]: the left pane runs from the host's start up to
     * the hinge, the right from the hinge to its end, and the divider widens to cover
     * the hinge. With no fold (or a single pane) every pane resumes its 50/50 weight.
     */
    private fun applyFoldWidths(hostWidth: Int) {
        val left = paneAtLeft.layoutParams as LayoutParams
        val right = paneAtRight.layoutParams as LayoutParams
        val div = divider.layoutParams as LayoutParams
        // A hinge only means something when both panes are on screen; single view leaves
        // the full width to the one pane.
        val fold = foldDivider?.takeIf { secondary.visibility == View.VISIBLE }

        if (fold == null) {
            for (params in listOf(left, right)) {
                params.width = 0
                params.weight = 1f
            }
            div.width = DIVIDER_WIDTH_PX
            return
        }

        // fold.startPx is measured from the host's left edge, so padding and margins come off it.
        // For example, startPx 900, paddingLeft 0 and margins 0 give a left pane 900 wide.
        val leftWidth = fold.startPx - paddingLeft - left.leftMargin - left.rightMargin
        left.width = leftWidth.coerceAtLeast(0)
        left.weight = 0f

        // With host width 1800, hinge at 900 and hinge width 40, the right pane gets 1800 - 900 -
        // 40 = 860. That leaves the divider exactly over the hinge.
        val rightWidth = hostWidth - paddingRight - right.leftMargin - right.rightMargin -
            fold.startPx - fold.widthPx
        right.width = rightWidth.coerceAtLeast(0)
        right.weight = 0f

        // The divider never gets narrower than DIVIDER_WIDTH_PX, even for a zero-width fold.
        div.width = max(fold.widthPx, DIVIDER_WIDTH_PX)
    }

    // Report which pane a touch-down lands on; the event itself is never intercepted.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val region = SplitSwap.paneAt(
                ev.x, divider.left, divider.right,
                if (paneAtLeft == secondary) ReaderPane.RIGHT else ReaderPane.LEFT,
                secondary.visibility == View.VISIBLE,
            )
            onPaneTouched?.invoke(region)
        }
        // Returning false keeps every touch flowing to the panes. This method only observes
        // touch-down.
        return false
    }

    fun setSecondaryVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        secondary.visibility = visibility
        divider.visibility = visibility
        // Leading and trailing panes depend on whether secondary is visible, so the rail margins
        // must move with it.
        applyRailInset()
    }

    /** Reorders the panes (visually) without re-plumbing; see [swapped]. */
    fun setSwapped(value: Boolean) {
        if (swapped == value) return
        swapped = value
        // Swapping changes which pane is leading, so the rail margins follow. requestLayout is
        // needed because both onMeasure and onLayout read swapped.
        applyRailInset()
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // When not swapped, or with a single pane, the stock LinearLayout order already matches.
        // Only the swapped two-pane case is placed by hand. It uses measured widths, so fold
        // sizing still holds.
        if (swapped && secondary.visibility == View.VISIBLE) {
            // Lay out the panes in reverse order by hand: secondary at the left in LTR,
            // primary at the left in RTL.
            val children = if (isRtl) listOf(primary, divider, secondary)
                           else listOf(secondary, divider, primary)
            var x = paddingLeft
            for (child in children) {
                val lp = child.layoutParams as LayoutParams
                child.layout(x + lp.leftMargin, paddingTop + lp.topMargin,
                             x + lp.leftMargin + child.measuredWidth,
                             paddingTop + lp.topMargin + child.measuredHeight)
                x += lp.leftMargin + child.measuredWidth + lp.rightMargin
            }
        } else {
            super.onLayout(changed, l, t, r, b)
        }
        // Report the pane slots after every layout.
        onSlotsLaidOut?.invoke(currentSlots())
    }

    private fun currentSlots(): PaneSlots? =
        if (secondary.visibility == View.VISIBLE) {
            val leftPane = paneAtLeft
            val rightPane = paneAtRight
            PaneSlots(
                leftPane.left,
                leftPane.right,
                rightPane.left,
                rightPane.right,
            )
        } else {
            null
        }

    private val isRtl: Boolean
        get() = layoutDirection == LAYOUT_DIRECTION_RTL

    private val leadingPane: PdfPageView get() =
        if (swapped && secondary.visibility == View.VISIBLE) secondary else primary
    private val trailingPane: PdfPageView get() =
        if (secondary.visibility == View.VISIBLE && !swapped) secondary else primary
    private val paneAtLeft: PdfPageView get() = if (isRtl) trailingPane else leadingPane
    private val paneAtRight: PdfPageView get() = if (isRtl) leadingPane else trailingPane

    /**
     * Insets the pane on the rail's side ([onRight]) by the margins from [railPaneMargins]
     * for [px] and [stepsAside]. The other pane gets no margins. With [slides], the change
     * is animated when only [stepsAside] changes.
     */
    fun setRailInset(
        onRight: Boolean,
        px: Int,
        stepsAside: Boolean = true,
        slides: Boolean = false,
    ) {
        if (railOnRight == onRight && railInsetPx == px && railStepsAside == stepsAside) return
        // Only slide when the rail keeps its side and width; otherwise snap.
        val gliding = slides && railOnRight == onRight && railInsetPx == px
        railOnRight = onRight
        railInsetPx = px
        railStepsAside = stepsAside
        applyRailInset(slide = gliding)
    }

    /**
     * Sets one pane's margins; when the rail glides ([slide]), it counters the layout
     * jump with a translation that decays away.
     */
    private fun applyMargins(slide: Boolean, view: PdfPageView, start: Int, end: Int) {
        val lp = view.layoutParams as LayoutParams
        if (lp.leftMargin == start && lp.rightMargin == end) return
        val shift = lp.leftMargin - start
        lp.leftMargin = start
        lp.rightMargin = end
        view.layoutParams = lp
        // Counter the layout jump with a translation that decays, so the view is momentarily
        // unmoved then glides to its slot; skipped when not attached (no window to animate in).
        val fromX = if (slide && shift != 0 && isAttachedToWindow) shift + railSlideOf(view) else 0f
        slideRail(view, fromX)
    }

    private fun applyRailInset(slide: Boolean = false) {
        val content = if (railOnRight) paneAtRight else paneAtLeft
        val (start, end) = railPaneMargins(railInsetPx, railOnRight, railStepsAside)
        applyMargins(slide, primary, if (content === primary) start else 0, if (content === primary) end else 0)
        applyMargins(slide, secondary, if (content === secondary) start else 0, if (content === secondary) end else 0)
        applyRailCover()
    }

    /**
     * Tells the pane on the cover's side how far past its own margin the rail covers it
     * ([px] measured from that screen edge); the other pane gets no cover.
     */
    fun setRailCover(onRight: Boolean, px: Float) {
        if (railCoverOnRight == onRight && railCoverPx == px) return
        railCoverOnRight = onRight
        railCoverPx = px
        applyRailCover()
    }

    private fun applyRailCover() {
        val (start, end) = railPaneMargins(railInsetPx, railOnRight, railStepsAside)
        // Offset of the nearer (rail-side) content edge from that edge.
        val corner = when {
            // When the cover sits on the opposite side from the rail, that side has no rail margin
            // to subtract.
            railOnRight != railCoverOnRight -> 0f
            railOnRight -> end.toFloat()
            else -> start.toFloat()
        }
        // The cover is reported only past the pane's own rail-side margin. For example, a cover of
        // 40 on the right with an end margin of 24 leaves a reach of 16. A negative result becomes
        // 0.
        val reach = (railCoverPx - corner).coerceAtLeast(0f)
        val content = if (railCoverOnRight) paneAtRight else paneAtLeft
        for (pane in listOf(primary, secondary)) {
            pane.railCoverLeftPx = if (!railCoverOnRight && pane === content) reach else 0f
            pane.railCoverRightPx = if (railCoverOnRight && pane === content) reach else 0f
        }
    }

    /** Offsets a pane's rendered content for drag-reorder; pure translation like the rail. */
    fun setReorderOffset(pane: ReaderPane, px: Float) {
        val view = viewOf(pane)
        if (reorderOffsets[view] == px) return
        reorderOffsets[view] = px
        applyTranslation(view)
    }

    /**
     * Raises the picked-up pane above its drop target so it draws over it during the drag;
     * pass null to return both to flat.
     */
    fun setLifted(pane: ReaderPane?, elevationPx: Float) {
        for (view in listOf(primary, secondary)) {
            val lifted = pane != null && view === viewOf(pane)
            // Use the view's bounds as its outline so the raised pane casts a shadow.
            if (lifted) view.outlineProvider = ViewOutlineProvider.BOUNDS
            view.translationZ = if (lifted) elevationPx else 0f
        }
    }

    /**
     * LEFT always maps to primary and anything else to secondary, whatever the swap state.
     */
    private fun viewOf(pane: ReaderPane): PdfPageView =
        if (pane == ReaderPane.LEFT) primary else secondary

    private fun railSlideOf(view: View) = railSlides[view] ?: 0f

    /** Sets the pane's rail slide to [from], then animates it back to zero. */
    private fun slideRail(view: View, from: Float) {
        // Any running slide is cancelled first, so two animators never write railSlides for the
        // same view.
        railAnimators.remove(view)?.cancel()
        railSlides[view] = from
        applyTranslation(view)
        if (from == 0f) return
        railAnimators[view] = ValueAnimator.ofFloat(from, 0f).apply {
            duration = RAIL_SLIDE_MS
            addUpdateListener {
                railSlides[view] = it.animatedValue as Float
                applyTranslation(view)
            }
            start()
        }
    }

    private fun applyTranslation(view: View) {
        // Rail slide and reorder offset are summed here. This lets either one change without
        // overwriting the other.
        view.translationX = railSlideOf(view) + (reorderOffsets[view] ?: 0f)
    }

    // While a rail inset is set, fill the whole host with the pages' surround color.
    override fun onDraw(canvas: Canvas) {
        if (railInsetPx > 0) {
            surroundPaint.color = primary.surroundColor
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), surroundPaint)
        }
        // The fill is drawn before the children, so the panes cover it. It shows only in the inset
        // margins and gaps.
        super.onDraw(canvas)
    }

    companion object {
        /** Thin fixed gap between the two panes. */
        const val DIVIDER_WIDTH_PX = 3

        /** Duration of a pane's rail slide. */
        private const val RAIL_SLIDE_MS = 250L
    }
}
