package com.bradania.zotero.reader

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.onboarding.TrialTryCard
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FoldPosture
import com.bradania.zotero.ui.FoldRect
import com.bradania.zotero.ui.FoldSplit

/**
 * The reading screen's panes: the primary [ReaderController] plus an optional
 * second one shown side by side, the split toggle, the translation twin, which
 * pane a card tap lands in, and the shelf prev/next walk over all open papers.
 *
 * [openSecondary] builds the second pane's controller and returns null when
 * that pane cannot open. [attachHost] wires the controllers to the pane host's
 * reader views.
 */
class ReaderWorkspace(
    initialPrimary: ReaderController,
    private val openSecondary: ((OpenPaper, Boolean, Int) -> ReaderController?)? = null,
    initialCompactWidth: Boolean = false,
) {
    var primary by mutableStateOf(initialPrimary)
        private set
    var dualPane by mutableStateOf(false)
        private set
    var focusedPane by mutableStateOf(ReaderPane.LEFT)
        private set
    var secondary by mutableStateOf<ReaderController?>(null)
        private set

    /** Shows a cited paper in the second pane, through [openSecondary]. */
    val citedBeside = CitedPaperBeside { paper -> openSecondary?.invoke(paper, false, -1) }

    /**
     * The last explicit footer choice. Null = still following the host's
     * default, which [toggleFooter] is handed.
     */
    var footerVisible by mutableStateOf<Boolean?>(null)

    /** The fold divider, handed on to the pane host. */
    var foldDivider: FoldSplit.Divider? = null
        set(value) {
            field = value
            // Stored even with no host attached; attachHost re-applies it later.
            paneHost?.setFoldDivider(value)
        }

    /**
     * How the rail claims its reading page, stored so it can be re-applied
     * when the pane host attaches.
     */
    private var railInsetOnRight by mutableStateOf(false)
    private var railInsetPx by mutableIntStateOf(0)
    private var railInsetStepsAside by mutableStateOf(true)
    private var railCoverOnRight = false
    private var railCoverPx = 0f

    /** The pane slots as last laid out by the pane host. */
    var paneSlots by mutableStateOf<PaneSlots?>(null)
        private set

    /** True while the chrome is asked to hide. */
    var chromeHideRequested by mutableStateOf(false)
        private set

    /** Whether the window is currently narrow, seeded by the caller. */
    private var compact by mutableStateOf(initialCompactWidth)

    /** Decides when a width change collapses or restores the split. */
    private val compactLatch = CompactWidthSplit.Latch()
    /**
     * Uses only the getter, so the latch is not consulted and construction never collapses a
     * split.
     */
    init { initialPrimary.compactWidth = compactWidth }

    /**
     * True while the second pane mirrors the primary paper to show its
     * translation.
     */
    var translationTwin by mutableStateOf(false)
        private set

    /** Whether the two panes turn their pages together. */
    internal val twinPageLink = TwinPageLink<ReaderPane>(
        other = SplitSwap::other,
        onLinkedChanged = OpenDocumentsSession::notePagesLinked,
    )

    /** The shelf edge last walked into, if any. */
    var shelfEdgeNotice by mutableStateOf<ShelfEdge?>(null)

    enum class ShelfEdge { FIRST, LAST }

    /**
     * The open's elapsed time is measured from when this workspace was constructed.
     */
    private val openStartedAt = System.currentTimeMillis()
    var openedVia: Analytics.OpenVia? = null
    // Set once the open has been reported.
    private var openReported = false

    /**
     * Reports the open, or its failure, exactly once: at the first settle
     * with pages, or at a failure. Zero pages without a failure reports
     * nothing.
     */
    fun noteOpenSettled(pages: Int, failed: Boolean) {
        // openReported is set before any reporting, so a later settle or failure never reports a
        // second time.
        if (openReported) return
        // Zero pages without a failure means the paper has not settled yet, so this call is not
        // counted.
        if (pages <= 0 && !failed) return
        openReported = true
        if (failed) {
            Analytics.paperOpenFailed("unreadable", openedVia, primary.readingFileId)
            return
        }
        Analytics.paperOpen(
            millis = System.currentTimeMillis() - openStartedAt,
            pages = pages,
            via = openedVia,
            inGroup = !primary.groupId.isNullOrEmpty(),
        )
        // Sample papers count toward analytics but not toward milestones.
        if (primary.paper?.isSample != true) Milestones.paperOpened(primary.readingFileId)
        primary.paper?.takeIf { it.isOwnLibraryPaper }?.documentId
            ?.let {
                FirstStepsChecklist.notePaperOpened(it)
                OpenRepairFirst.noteOwnPaperOpened()
            }
        // A paper that asked for the split opens it once its pages are known.
        if (primary.splitRequested && !dualPane) toggleDualPane()
    }

    /** The left edge of the primary pane's view, in px. */
    val primaryViewLeftPx: Int
        get() {
            // When swapped, the laid-out slots decide; without slots this falls through to the
            // rail margins.
            if (swapped) paneSlots?.let {
                return when {
                    paneOnScreenLeft == ReaderPane.LEFT -> it.leftStart
                    else -> it.rightStart
                }
            }
            // With the rail on the right in the split, the primary pane starts at the screen's
            // left edge and takes no rail margin.
            if (railInsetOnRight && dualPane) return 0
            return railPaneMargins(railInsetPx, railInsetOnRight, railInsetStepsAside).first
        }

    /**
     * Whether the panes stand swapped. Always false outside the split.
     */
    val swapped: Boolean get() = dualPane && OpenDocumentsSession.swapped

    var layoutRtl by mutableStateOf(false)

    /**
     * The pane standing on the screen's left, combining the swap with the
     * layout direction.
     */
    val paneOnScreenLeft: ReaderPane
        get() = SplitSwap.paneOnScreenLeft(swapped, layoutRtl)

    /** Swaps the two open panes on screen. */
    fun swapPanes(input: ReorderInput) {
        if (!dualPane || secondary == null) return
        // Flips the session flag; the host then reads swapped, which is also false outside the
        // split.
        OpenDocumentsSession.setPanesSwapped(!OpenDocumentsSession.swapped)
        paneHost?.setSwapped(swapped)
        ReorderUsage.moved(ReorderTarget.PANES, input)
    }

    /** Slides a pane by [px] while it is dragged. */
    fun setPaneOffset(pane: ReaderPane, px: Float) {
        paneHost?.setReorderOffset(pane, px)
    }

    /** Lifts [pane] by [elevationPx] above its neighbour. */
    fun liftPane(pane: ReaderPane?, elevationPx: Float) {
        paneHost?.setLifted(pane, elevationPx)
    }

    /** Shows or hides the second pane in the host. */
    private fun showSplit(visible: Boolean) {
        paneHost?.setSecondaryVisible(visible)
        paneHost?.setSwapped(swapped)
        if (visible) TrialTryCard.noteSplitTried()
    }

    /**
     * How the rail claims a reading page's edge; stored and passed on to the
     * pane host.
     */
    fun setRailInset(
        onRight: Boolean,
        px: Int,
        stepsAside: Boolean = true,
        slides: Boolean = false,
    ) {
        railInsetOnRight = onRight
        railInsetPx = px
        railInsetStepsAside = stepsAside
        paneHost?.setRailInset(onRight, px, stepsAside, slides)
    }

    /**
     * A rail covering [px] of the reading page on the given side; stored and
     * passed on to the pane host.
     */
    fun setRailCover(onRight: Boolean, px: Float) {
        railCoverOnRight = onRight
        railCoverPx = px
        paneHost?.setRailCover(onRight, px)
    }

    /** Toggles chrome visibility. Showing it again re-shows the footer. */
    fun toggleChrome() {
        chromeHideRequested = !chromeHideRequested
        // Showing the chrome forces an explicit footer choice, overriding the host's default.
        if (!chromeHideRequested) footerVisible = true
    }

    fun toggleFooter(defaultVisible: Boolean) {
        // Example: with no choice made and a default of true, the footer becomes false.
        footerVisible = !(footerVisible ?: defaultVisible)
    }

    /**
     * A controller by pane, or null if the second pane isn't open.
     */
    private fun controller(pane: ReaderPane): ReaderController? =
        when (pane) {
            ReaderPane.LEFT -> primary
            ReaderPane.RIGHT -> secondary
        }

    /** The focused pane's controller; the primary outside the split. */
    val active: ReaderController get() = controller(focusedPane).takeIf { dualPane } ?: primary

    /** Both panes' controllers, primary first. */
    val controllers: List<ReaderController> get() = listOfNotNull(primary, secondary)

    /**
     * The paper in the second pane, or null when that pane is a mirror of
     * the primary.
     */
    val secondaryPaper: OpenPaper?
        get() = secondary?.takeUnless { it.mirror }?.paper

    val canSplit: Boolean
        get() = openSecondary != null && primary.paper != null && CompactWidthSplit.offered(compactWidth)

    /**
     * Updates the narrow-window flag and mirrors it onto every controller.
     * A narrowing may collapse the split and a widening restore it, as
     * [compactLatch] decides.
     */
    var compactWidth: Boolean
        get() = compact
        set(value) {
            compact = value
            controllers.forEach { it.compactWidth = value }
            when (compactLatch.widthChanged(value, dualPane)) {
                // Remembers whether the collapsed split held a translation twin.
                CompactWidthSplit.Step.COLLAPSE -> {
                    // Recorded before toggleDualPane, which closes the twin and clears
                    // translationTwin on its way out.
                    twinOwedToWidening = translationTwin
                    toggleDualPane()
                }
                CompactWidthSplit.Step.RESTORE -> restoreAfterWidening()
                null -> {}
            }
        }

    /** Whether the split collapsed by a narrowing held a translation twin. */
    private var twinOwedToWidening = false

    private fun restoreAfterWidening() {
        // Cleared up front so that every early return below drops the owed twin instead of
        // carrying it to a later widening.
        val twinOwed = twinOwedToWidening
        twinOwedToWidening = false
        // A second pane whose paper has left the shelf is not restored.
        val staged = secondary?.takeUnless { it.mirror }
        if (staged != null && OpenDocumentsSession.papers.none {
                it.fileId == staged.readingFileId
            }
        ) return
        // Without entitlement, only a free surface reopens.
        if (!BillingStore.entitlements.isUnlocked &&
            !Paywall.isFreeSurface(staged?.paper ?: primary.paper)
        ) return
        // In reading mode a split that held a twin is not reopened at all; focus only falls back
        // to the left pane. Without a twin the plain split reopens either way.
        val reading = primary.readingMode
        if (!twinOwed) toggleDualPane()
        else if (!reading) toggleTranslationTwin()
        if (reading) focusPane(ReaderPane.LEFT)
    }

    /** Stops both panes' rendering. */
    fun pauseRendering() {
        controllers.forEach { it.pauseRendering() }
    }

    /**
     * Connects the controllers to the pane host's reader views and re-applies
     * the stored split, divider and rail layout to it.
     */
    fun attachHost(host: ReaderPaneHost) {
        // Callbacks are wired before the controllers attach. Slots are written only when they
        // differ from the stored ones.
        paneHost = host
        host.onPaneTouched = { focusPane(it) }
        host.onSlotsLaidOut = { if (paneSlots != it) paneSlots = it }
        // The staged second pane attaches even when the split is closed; its visibility follows
        // dualPane.
        primary.attach(host.primary)
        secondary?.attach(host.secondary)
        host.setSecondaryVisible(dualPane)
        host.setSwapped(swapped)
        host.setFoldDivider(foldDivider)
        host.setRailInset(railInsetOnRight, railInsetPx, railInsetStepsAside)
        host.setRailCover(railCoverOnRight, railCoverPx)
    }

    /** Lets go of the pane host's views: the controllers detach and the host is dropped. */
    fun detachHost() {
        controllers.forEach { it.detach() }
        paneHost = null
    }

    /** Wires every pane's blank-page tap to this window's chrome; TalkBack is read at tap time. */
    fun trackChrome(controllers: List<ReaderController>, compact: Boolean, talkBack: () -> Boolean) {
        wireBlankTaps(controllers, this, compact, derivedStateOf(talkBack))
    }

    /** The rail's width on the page, in px, on the side the hand puts it; 0 gives the space back. */
    fun reserveRail(leftHanded: Boolean, px: Float) {
        applyRailCover(this, leftHanded, px)
    }

    /** Places the fold divider for the posture over the page pane's window bounds. */
    fun applyFoldPosture(posture: FoldPosture?, paneInWindow: FoldRect?, minFoldPanePx: Int) {
        foldDivider = FoldSplit.resolve(paneInWindow, posture, minFoldPanePx)
    }

    /** The shelf-edge notice has been shown. */
    fun clearShelfEdgeNotice() {
        shelfEdgeNotice = null
    }

    private var paneHost: ReaderPaneHost? = null
    private var mirrorFocus: ReaderPane? = null
    private var splitMemory: SplitMemory? = null

    /** Moves focus to [pane]; outside the split always the left pane. */
    fun focusPane(pane: ReaderPane) {
        // RIGHT is only kept while the split is open and a second pane exists.
        val target = pane.takeIf { dualPane && secondary != null } ?: ReaderPane.LEFT
        if (target == focusedPane) return
        // Runs before focusedPane changes, because active is derived from focusedPane and must
        // still name the pane that loses focus.
        active.leaveFocus()
        focusedPane = target
    }

    /**
     * Opens or closes a mirror of the primary paper in the second pane that
     * shows its translation.
     */
    fun toggleTranslationTwin() {
        if (translationTwin) { closeTranslationTwin(withTwin = true); return }

        val view = primary.translation ?: return
        if (!canSplit) return
        val paper = primary.paper ?: return
        // An existing mirror is reused; otherwise one is opened at the primary's page.
        val parked = secondary?.mirror == true || replaceSecondary(paper, mirror = true, initialPage = primary.pageIndex)
        if (!parked) return
        // Opens the split directly rather than through toggleDualPane, so openMirror and the
        // mirror focus step do not run here.
        if (!dualPane) {
            dualPane = true
            showSplit(true)
            UsageMeter.splitOpened()
            OpenDocumentsSession.splitOpen = true
        }
        translationTwin = true
        twinPageLink.open()
        view.twinShown = true
        secondary?.translationPaintSource = view
        // The mirror paints from the primary's translation view, so each repaint must refresh both
        // panes.
        view.repaint = {
            primary.repaintTranslation()
            secondary?.repaintTranslation()
        }
        // Also runs for a reused mirror, so the twin always starts on the primary's page.
        secondary?.goToPage(primary.pageIndex)
    }

    /** Closes the translation twin; [withTwin] also collapses a mirror split. */
    private fun closeTranslationTwin(withTwin: Boolean) {
        if (!translationTwin) return
        translationTwin = false
        primary.translation?.let {
            it.twinShown = false
            it.repaint = { primary.repaintTranslation() }
        }
        secondary?.translationPaintSource = null
        secondary?.repaintTranslation()
        // toggleDualPane calls this with withTwin false, so closing the split never loops back
        // into itself.
        if (withTwin && dualPane && secondary?.takeIf { it.mirror } != null) toggleDualPane()
    }

    /** Whether both panes are open, so their pages can be linked. */
    val pagesLinkable: Boolean get() = dualPane && secondary != null

    /** Links or unlinks the panes' page turns. */
    fun toggleTwinPageLink() {
        if (!pagesLinkable) return
        // A null move means neither pane needs to turn its page.
        twinPageLink.toggle(focusedPane)?.applyTwinMove()
    }

    /**
     * What each pager reports as its page comes to rest.
     */
    fun twinPageShown(pane: ReaderPane, document: String?, page: Int, pageCount: Int) {
        if (!pagesLinkable) return
        twinPageLink.shown(pane, document, page, pageCount)?.applyTwinMove()
    }

    private fun TwinPageLink.Move<ReaderPane>.applyTwinMove() {
        controller(pane)?.goToPage(page, asCurrent = true)
    }

    fun toggleDualPane() {
        if (dualPane) {
            // Closes the twin and page link while dualPane is still true.
            closeTranslationTwin(withTwin = false)
            twinPageLink.close()
            UsageMeter.splitClosed(secondary?.mirror == true)
            // Captured before dualPane goes false: swapped reads dualPane, so after the next lines
            // it is always false and the collapse could no longer tell which pane stood on the
            // left.
            val left = swapped
            val mirror = secondary?.takeIf { it.mirror }
            if (mirror != null) {
                // Picks the single page the primary keeps and a memory that openMirror hands to
                // SplitRestorePlan on the next open.
                val closed = SplitSwap.collapseMirror(focusedPane, left, primary.pageIndex, mirror.pageIndex)
                splitMemory = closed.memory
                if (closed.singlePage != primary.pageIndex) primary.goToPage(closed.singlePage)
            }
            dualPane = false
            focusedPane = ReaderPane.LEFT
            // A different paper surviving on the right becomes the primary.
            if (SplitSwap.survivorOfCollapse(left) == ReaderPane.RIGHT && secondary?.let { !it.mirror } == true) promoteSecondary()
            // Cleared only after the promotion above has read the swap.
            OpenDocumentsSession.setPanesSwapped(false)
            showSplit(false)
            // A mirror is discarded with the split; a different paper stays staged.
            secondary?.takeIf { it.mirror }?.let { it.detach(); it.close(); secondary = null }
        } else {
            if (!canSplit) return
            // Reopens the staged second pane if there is one, else mirrors
            // the primary paper.
            if (secondary == null && !openMirror()) return
            dualPane = true
            showSplit(true)
            // Applied after dualPane is set, since focusPane turns any pane into LEFT outside the
            // split.
            applyMirrorFocus()
            UsageMeter.splitOpened()
        }
        // Skipped when canSplit or openMirror fails, so the session flag keeps its old value.
        OpenDocumentsSession.splitOpen = dualPane
    }

    /**
     * Makes the second pane the primary one and the primary the second, and
     * updates the session's left/right pair to match.
     */
    private fun promoteSecondary() {
        val right = secondary ?: return
        val left = primary
        // Both are detached before either is re-attached, so neither host view is ever bound to
        // two controllers.
        left.detach()
        right.detach()
        primary = right
        secondary = left
        paneHost?.let {
            right.attach(it.primary)
            left.attach(it.secondary)
        }
        OpenDocumentsSession.activate(right.readingFileId)
        OpenDocumentsSession.assignRight(left.readingFileId)
    }

    /**
     * Puts [paper] in the second pane and opens the split. The primary's own
     * paper opens there as a mirror.
     */
    fun showInSecondary(paper: OpenPaper) {
        if (!canSplit) return
        // The primary's own paper opens as a mirror, never as a second copy.
        val opened = if (paper.fileId == primary.readingFileId) openMirror()
            else replaceSecondary(paper, mirror = false, initialPage = -1)
        if (opened && !dualPane) {
            dualPane = true
            showSplit(true)
            applyMirrorFocus()
            UsageMeter.splitOpened()
            OpenDocumentsSession.splitOpen = true
        }
        // A focus picked here but not applied must not carry over.
        mirrorFocus = null
    }

    fun mirrorInSecondary() {
        primary.paper?.let(::showInSecondary)
    }

    /** Opens a mirror of the primary paper in the second pane, at the pages
     * [SplitRestorePlan] picks. Without a page count the primary's page is
     * its last saved one. False on failure. */
    private fun openMirror(): Boolean {
        val paper = primary.paper ?: return false
        // With a page count of zero the primary's pages are not known yet, so the split starts
        // from the page last saved for this file name.
        val sync = primary.pageCount > 0
        val left = if (sync) primary.pageIndex
            else AppPrefs.lastPage(paper.file.name)
        val split = SplitRestorePlan.pages(
            AppPrefs.splitRestore, left, primary.pageCount, splitMemory, twinPageLink.linked,
        )
        // splitMemory is consumed only when the mirror actually opens.
        if (!replaceSecondary(paper, mirror = true, initialPage = split.right)) return false
        splitMemory = null
        if (split.left != left) primary.goToPage(split.left)
        // Applied once the split is shown.
        mirrorFocus = split.focus
        return true
    }

    /** Focuses the pane the last mirror open picked, once. */
    private fun applyMirrorFocus() {
        mirrorFocus?.let(::focusPane)
        mirrorFocus = null
    }

    /**
     * Opens [paper] in the second pane, closing the current one. False when
     * the paywall or the host refuses it.
     */
    private fun replaceSecondary(paper: OpenPaper, mirror: Boolean, initialPage: Int): Boolean {
        // Checked before building, so a refused paper leaves the current second pane open and
        // untouched.
        if (!Paywall.requirePaidSurface(Analytics.PaywallGate.SPLIT, freeSurface = Paywall.isFreeSurface(paper))) return false
        val build = openSecondary ?: return false
        // A null build returns before anything is closed; the old second pane survives a failed
        // open.
        val opened = build(paper, mirror, initialPage) ?: return false
        // The twin is dropped while the old pane still holds the paint source.
        closeTranslationTwin(withTwin = false)
        secondary?.apply {
            detach()
            close()
        }
        secondary = opened
        opened.compactWidth = compactWidth
        // A mirror keeps the split memory; a different paper drops it.
        if (!mirror) splitMemory = null
        paneHost?.let { opened.attach(it.secondary) }
        // A mirror leaves no right-hand paper in the session.
        OpenDocumentsSession.assignRight(paper.fileId.takeUnless { mirror })
        return true
    }

    /**
     * Whether a card tap opens its paper in the focused right pane rather
     * than switching the primary.
     */
    val opensOnRight: Boolean
        get() = dualPane && focusedPane == ReaderPane.RIGHT &&
            AppPrefs.shelfCardActivation == ShelfCardActivation.ACTIVE_PANE

    /**
     * The file id a card tap and a shelf walk start from: the second pane's
     * when [opensOnRight], else the primary's.
     */
    val focusedFileId: String?
        get() {
            // Falls back to the primary when no second pane is open.
            if (opensOnRight) secondary?.readingFileId?.let { return it }
            return primary.readingFileId
        }

    /** Opens [paper] in the pane a card tap targets. */
    fun openOnFocusedPane(paper: OpenPaper, host: ReaderHost) = if (opensOnRight) {
        // Clears the origin set by walkShelf, so it is used only when the primary switches paper.
        OpenOrigin.next = null
        showInSecondary(paper)
    } else {
        if (AppPrefs.shelfCardActivation == ShelfCardActivation.BOTH_PANES) {
            // With BOTH_PANES a card tap clears the right-hand assignment before the primary
            // switches paper.
            OpenDocumentsSession.assignRight(fileId = null)
        }
        host.onSwitchPaper(paper)
    }

    /** Walks the shelf by [delta] papers from the focused one. */
    fun walkShelf(delta: Int, host: ReaderHost, via: Analytics.OpenVia = Analytics.OpenVia.SWIPE) {
        when (val step = OpenDocumentsSession.adjacent(delta, focusedFileId)) {
            is OpenDocumentsSession.Adjacent.Moved -> {
                shelfEdgeNotice = null
                OpenOrigin.next = via
                openOnFocusedPane(step.paper, host)
            }
            OpenDocumentsSession.Adjacent.AtFirst -> noteShelfEdge(ShelfEdge.FIRST)
            OpenDocumentsSession.Adjacent.AtLast -> noteShelfEdge(ShelfEdge.LAST)
            OpenDocumentsSession.Adjacent.Unavailable -> Unit
        }
    }

    /**
     * Notes the edge walked into, and expands the shelf when it holds more
     * than one paper.
     */
    private fun noteShelfEdge(edge: ShelfEdge) {
        shelfEdgeNotice = edge
        // A single paper is not expanded on reaching an edge.
        if (OpenDocumentsSession.papers.size > 1) OpenDocumentsSession.shelfExpanded = true
    }

    /**
     * Brings back the split the session had open: a different paper on the
     * right, or else a mirror.
     */
    fun restoreSplit() {
        if (OpenDocumentsSession.pagesLinked) twinPageLink.open()
        if (canSplit) {
            val rightPaper = OpenDocumentsSession.rightFileId
                ?.let { id -> OpenDocumentsSession.papers.firstOrNull { it.fileId == id } }
            when {
                // A right paper equal to the primary is not shown as a different paper; it falls
                // through to the mirror branch when the split was open.
                rightPaper != null && rightPaper.fileId != primary.readingFileId ->
                    showInSecondary(rightPaper)
                OpenDocumentsSession.splitOpen -> {
                    // The stale right assignment is cleared before the split reopens as a mirror.
                    OpenDocumentsSession.assignRight(fileId = null)
                    toggleDualPane()
                }
                else -> OpenDocumentsSession.assignRight(fileId = null)
            }
        }
        // Outside the split neither the swap nor the page link stays.
        if (!dualPane) {
            OpenDocumentsSession.setPanesSwapped(false)
            twinPageLink.close()
        }
    }

    /**
     * The pane standing on the given side of the screen.
     */
    fun paneOnScreenSide(right: Boolean): ReaderPane = when {
        // Outside the split the side maps straight to a pane even though RIGHT holds nothing;
        // fileIdOnScreenSide returns null for that case.
        !dualPane -> if (right) ReaderPane.RIGHT else ReaderPane.LEFT
        right -> SplitSwap.other(paneOnScreenLeft)
        else -> paneOnScreenLeft
    }

    /** The reading file id of whatever currently stands on [right]'s
     * side, or null when nothing does. */
    fun fileIdOnScreenSide(right: Boolean): String? =
        controller(paneOnScreenSide(right)).takeIf { dualPane || !right }?.readingFileId

    /**
     * Opens [paper] in the pane standing on [right]'s side.
     */
    fun openOnScreenSide(paper: OpenPaper, right: Boolean, host: ReaderHost) {
        when (paneOnScreenSide(right)) {
            ReaderPane.RIGHT -> showInSecondary(paper)
            ReaderPane.LEFT -> host.onSwitchPaper(paper)
        }
    }

    /** The reader left the screen: the views are let go and every pane's paper is closed. */
    fun closeReader() {
        detachHost()
        close()
    }

    fun close() {
        // The close is reported only when the split is open.
        if (dualPane) UsageMeter.splitClosed(secondary?.mirror == true)
        citedBeside.close()
        // Also closes a staged second pane that is not currently shown.
        controllers.forEach { it.close() }
    }
}
