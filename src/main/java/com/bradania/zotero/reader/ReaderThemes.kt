package com.bradania.zotero.reader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.manuscript.Manuscripts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.OpenVia
import com.bradania.zotero.observability.Analytics.PaywallGate
import com.bradania.zotero.observability.Analytics.Surface
import com.bradania.zotero.observability.Analytics.ThemeSurface
import com.bradania.zotero.reading.ReadingThemeCapture
import com.bradania.zotero.themes.ThemeHost
import com.bradania.zotero.themes.ThemeReveals
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.workspace.PaperLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Research Themes inside the reader: sending a selection or an annotation to
 * a theme from every reading surface, and opening a note's source with it.
 */
class ReaderThemes internal constructor(
	private val workspace: ReaderWorkspace,
	private val context: Context,
	private val scope: CoroutineScope,
	private val host: ReaderHost?,
) {
	val store: ResearchThemesStore get() = ResearchThemes.store

	/**
	 * fitsBeside reads columnFits each time it is called, so later width changes reach the theme
	 * host.
	 */
	val themeHost = ThemeHost(
		context = context,
		scope = scope,
		onOpenSource = { source, quote -> reveal(source, quote) },
		onShowBeside = { showBeside() },
		canShowBeside = { columnFits },
	)

	/** Whether the theme list is shown as a sheet. */
	var sheetShown by mutableStateOf(false)

	/** Whether the dialog asking for a first theme is shown. */
	var newThemeDialog by mutableStateOf(false)
		/**
		 * Only a failed send without any theme opens this dialog.
		 */
		private set

	/** Whether the theme list opens as the inline column. */
	var columnFits = false

	/**
	 * The width the reader actually has, which decides what has to make room
	 * for the column.
	 */
	var readerWidth: Dp = 0.dp

	/** Whether the theme column is what the user last chose, kept as a preference. */
	val columnWanted: Boolean get() = AppPrefs.themeColumnWanted

	/** What the trailing column is right now, for this pane. */
	fun resolve(controller: ReaderController, fits: Boolean): ReaderTrailingColumn? =
		ReaderTrailingColumn.resolve(
			pinnedFigure = controller.structure.figureSlotSelectedId?.takeIf { controller.structure.figureSlotVisible } ?: if (controller.structure.figureSlotVisible) "" else null,
			themeWanted = columnWanted,
			columnFits = fits,
			unlocksPaidSurfaces = BillingStore.entitlements.isUnlocked,
			freeSurface = controller.freeSurface,
			manuscriptWanted = Manuscripts.columnWanted,
		)

	/**
	 * True only when the resolved trailing column is the theme list, so the stored wish alone does
	 * not mean the column is on screen.
	 */
	val columnShown: Boolean
		get() = resolve(workspace.active, columnFits) == ReaderTrailingColumn.Theme

	/** What to save once the new theme exists: the block awaiting its theme. */
	private var pendingBlock: String? = null
	private var pendingSurface: ThemeSurface? = null

	/**
	 * A fresh token per reveal request, so asking twice for the same passage
	 * opens the view twice.
	 */
	private var revealSerial = 0

	// ─── Opening ────────────────────────────────────────────────────────────


	/**
	 * The theme button. On a surface wide enough for the column the button
	 * toggles it; off a wide screen it opens the sheet.
	 */
	fun toggle() {
		// The width test comes first: on a window too narrow for the column the button opens the
		// sheet, even if the column is currently wanted.
		when {
			!columnFits -> openSheet()
			columnShown -> closeColumn()
			else -> {
				// Without the unlock only a free surface gets the column; the
				// rest get the sheet.
				val active = workspace.active
				if (!BillingStore.entitlements.isUnlocked && !active.freeSurface) openSheet() else openColumn()
			}
		}
	}

	/** The sheet. Kept for too narrow windows: the column would not fit. */
	fun openSheet() {
		sheetShown = true
		// Counted at the open, not at the send.
		Analytics.featureUsed(Analytics.Feature.THEME_COLUMN_SHOWN, Analytics.Via.TOOLBAR, surface())
	}

	/** Moves the list from the sheet to the column beside the reader, if the column opens. */
	fun showBeside() {
		// When the column does not open (too narrow, or the paywall refused), the sheet stays up.
		if (openColumn()) sheetShown = false
	}

	/**
	 * Opens the theme column, making room for it. Returns whether the column
	 * opened.
	 */
	fun openColumn(): Boolean {
		val active = workspace.active
		if (!columnFits) {
			// Too narrow for the column: the sheet instead.
			openSheet()
			return false
		}
		// The paywall is asked only after the width test, so a narrow window falls back to the
		// sheet without the gate. Nothing about the layout changes until the gate passes.
		if (!Paywall.requirePaidSurface(PaywallGate.THEMES_COLUMN, freeSurface = active.freeSurface)) return false
		// Yield before taking the space: the number is only correct once the
		// sidebar is shut and the figure has gone.
		active.structure.figureSlotVisible = false
		// [ReaderTrailingColumn.relief] decides what must close to make room
		// for the column: the sidebar, the second pane, or neither.
		val relief = ReaderTrailingColumn.relief(
			readerWidth = readerWidth,
			sidebarWidth = if (active.sidebarVisible) SIDEBAR_WIDTH else null,
			twoPanes = workspace.dualPane || active.readingSplit,
		)
		// Whatever closes here is not reopened by closeColumn.
		if (relief.closeSidebar) active.sidebarVisible = false
		if (relief.collapseSecondPane) {
			// Reading mode has its own second pane; that one closes before the
			// workspace split does.
			if (active.readingMode && active.readingSplit) active.setReadingSplit(shown = false, persist = false)
			else if (workspace.dualPane) workspace.toggleDualPane()
		}
		// One trailing surface at a time: closing the manuscript's preference
		// keeps it from reopening under the theme list.
		AppPrefs.updateManuscriptColumnWanted(false)
		// The manuscript preference is cleared before the theme preference is set, so both are
		// never wanted at once.
		AppPrefs.updateThemeColumnWanted(true)
		// When the column cannot fit, this count comes from openSheet instead, so each open is
		// counted once.
		Analytics.featureUsed(Analytics.Feature.THEME_COLUMN_SHOWN, Analytics.Via.TOOLBAR, surface())
		return true
	}

	/** Closing is unconditional. */
	fun closeColumn() {
		AppPrefs.updateThemeColumnWanted(false)
	}

	/**
	 * A figure has asked for the trailing panel: the theme list and the
	 * manuscript give it up.
	 */
	fun figurePinned() {
		// Each preference is written only when it is currently set.
		if (columnWanted) AppPrefs.updateThemeColumnWanted(false)
		if (AppPrefs.manuscriptColumnWanted) AppPrefs.updateManuscriptColumnWanted(false)
	}

	// ─── Sending ────────────────────────────────────────────────────────────

	/** The analytics surface the active reader is showing. */
	private fun surface(): Surface =
		if (workspace.active.readingMode) Surface.READING else Surface.PDF

	fun sendPdfSelection(controller: ReaderController) {
		val selection = controller.selection ?: return
		val text = selection.text.takeIf { it.isNotBlank() } ?: return
		// Spans can list a page more than once; with no spans the selection's own page is used, so
		// first() below always has a page.
		val pages = selection.spans.map { it.pageIndex }.distinct().sorted()
			.ifEmpty { listOf(selection.pageIndex) }
		// A selection that crosses a page boundary binds to the page it starts
		// on: that is where any quote is searched for, and is the source handed
		// to the reveal.
		val start = pages.first()
		// Without a range on the starting page, the source falls back to the whole page.
		val range = selection.spans.firstOrNull { it.pageIndex == start }?.range
		send(controller, NotePassage(text, pages), ThemeSurface.PDF_SELECTION) { paper, filehash ->
			if (range != null) NoteSource.pdfSelection(paper, filehash, start, range)
			else NoteSource.pdfPage(paper, filehash, start)
		}
	}

	/** Sends a PDF annotation by its id; the annotation is the note's source. */
	fun sendPdfAnnotation(controller: ReaderController, id: String) {
		sendAnnotation(controller, id, NoteSource.Mode.PDF, ThemeSurface.PDF_ANNOTATION)
	}

	fun sendReadingMarkup(controller: ReaderController, row: StoredHighlight) {
		sendAnnotation(controller, row.id, NoteSource.Mode.READING, ThemeSurface.READING_MARKUP)
	}

	private fun sendAnnotation(
		active: ReaderController,
		highlightId: String,
		mode: NoteSource.Mode,
		origin: ThemeSurface,
	) {
		// A markup that crosses pages has a row per page: it is sent as one
		// block with every page it touches.
		val rows = active.annotationRows.filter { it.id == highlightId }
		// An id with no rows sends nothing.
		val first = rows.minByOrNull { it.pageIndex } ?: return
		val pages = rows.map { it.pageIndex }.distinct().sorted()
		// The row on the first page is the one the passage is made from.
		val passage = themePassage(first, pages)
		if (passage.isEmpty) return
		send(active, passage, origin) { paper, filehash ->
			NoteSource.annotation(paper, filehash, first, pages, mode)
		}
	}

	/** A selection in the reading view, captured with its block, range and pages. */
	internal fun sendReadingSelection(controller: ReaderController, capture: ReadingThemeCapture) {
		val text = capture.text.takeIf { it.isNotBlank() } ?: return
		val pages = capture.pages.ifEmpty { listOf(capture.page) }
		send(controller, NotePassage(text, pages), ThemeSurface.READING_SELECTION) { paper, filehash ->
			NoteSource.readingSelection(paper, filehash, capture.blockId, capture.range, capture.page)
		}
	}

	/**
	 * Sends whatever is selected: a text selection first, then a selected
	 * highlight. Returns whether anything was sent.
	 */
	fun sendCurrent(controller: ReaderController): Boolean {
		// A text selection wins over a selected highlight when both exist.
		val selection = controller.selection
		if (selection != null) {
			sendPdfSelection(controller)
			return selection.text.isNotBlank()
		}
		val selectedHighlightId = controller.selectedHighlightId ?: return false
		sendPdfAnnotation(controller, selectedHighlightId)
		return true
	}

	/** What `sendCurrent` will do, so the menu item is only offered when it can. */
	fun hasSelection(controller: ReaderController): Boolean =
		controller.selection != null || controller.selectedHighlightId != null

	private fun send(
		active: ReaderController,
		passage: NotePassage,
		origin: ThemeSurface,
		sourceOf: (CitedPaper, String?) -> NoteSource,
	) {
		// The controller is the one passed in at send time, even if another pane becomes active
		// while the paper resolves.
		scope.launch {
			// Nothing is sent when the paper cannot be resolved for citing.
			val paper = runCatching { active.citedPaper() }.getOrNull() ?: return@launch
			val withSource = passage.copy(
				source = sourceOf(paper, active.filehash),
			)
			// The reference uses every page of the passage, labelled through the controller's page
			// labels.
			val reference = SendToNote.source(paper, active.pageLabels, passage.pages)
			val block = SendToNote.format(withSource, reference, markdown = true)
			deliver(active, block, origin)
		}
	}

	private suspend fun deliver(active: ReaderController, block: String, origin: ThemeSurface) {
		when (val result = store.send(block)) {
			is ResearchThemesStore.Sent.Done -> {
				active.notify(context.getString(R.string.themes_sent, result.theme.title))
				// A selection answers to what was sent: it no longer means
				// anything once it is on the note.
				if (origin == ThemeSurface.PDF_SELECTION) active.clearSelection()
				Analytics.themeSent(origin)
				// A sent passage marks the theme hint as used.
				HintCenter.featureUsed(HintId.RESEARCH_THEME)
			}

			is ResearchThemesStore.Sent.Failed ->
				if (result.failure == ResearchThemesStore.Failure.NO_THEME) {
					// No theme yet: the block is held and the new-theme
					// dialog opens.
					pendingBlock = block
					pendingSurface = origin
					newThemeDialog = true
				} else {
					active.notify(context.getString(R.string.themes_save_failed))
				}
		}
	}

	/** The new theme exists: save what was asked to be saved. */
	fun createTheme(name: String) {
		newThemeDialog = false
		// The pending block is taken and cleared before the theme is created, so a repeated create
		// cannot deliver it twice.
		val block = pendingBlock
		val surface = pendingSurface
		pendingBlock = null
		pendingSurface = null
		// If no theme comes back, the held block is dropped.
		themeHost.create(name) { theme ->
			if (theme != null && block != null) {
				// Delivered to whichever controller is active when the theme exists, not the one
				// that sent. A missing surface is counted as the toolbar.
				scope.launch { deliver(workspace.active, block, surface ?: ThemeSurface.TOOLBAR) }
			}
		}
	}

	fun dismissNewTheme() {
		newThemeDialog = false
		pendingBlock = null
		pendingSurface = null
	}

	// ─── Opening ────────────────────────────────────────────────────────────

	/**
	 * Reveal a note's source: focus the open paper it names, or open it.
	 * [PaperLocator] is given the open papers of both panes.
	 */
	fun reveal(
		source: NoteSource,
		quote: String?,
		via: OpenVia = OpenVia.THEME_SOURCE,
	) {
		val target = source.toTarget(quote)
		scope.launch {
			// A controller without a document id is matched by a locally looked-up id, which may
			// be null.
			val open = workspace.controllers.map { controller ->
				val id = controller.documentId ?: localDocumentId(controller)
				PaperLocator.Candidate(controller, id, controller.filehash, controller.readingFileId)
			}
			val found = PaperLocator<ReaderController, Nothing>().locate(source, open, emptyList())
			if (found is PaperLocator.Found.Showing) {
				// Identity with the secondary controller picks the right pane; every other match
				// focuses the left one.
				workspace.focusPane(if (found.paper === workspace.secondary) ReaderPane.RIGHT else ReaderPane.LEFT)
				perform(found.paper, target, via)
				return@launch
			}
			// Not open in either pane: [ThemeReveals] takes the request, and
			// its message, or a generic one, is shown when it cannot open it.
			sheetShown = false
			ThemeReveals.open(source, quote, via) { closedMessage ->
				val message = closedMessage ?: context.getString(R.string.themes_source_missing)
				// Reveals from the theme list report in the theme host; the rest report in the
				// active reader.
				if (via == OpenVia.THEME_SOURCE) themeHost.notify(message)
				else workspace.active.notify(message)
				countSourceOpened(found = false, via = via)
			}
		}
	}

	/** Settle a request [ThemeReveals] held for this exact file. */
	fun consumePending(controller: ReaderController) {
		// Returns early when nothing is held for this document and reading file.
		val pending = ThemeReveals.take(controller.documentId, controller.readingFileId) ?: return
		scope.launch { perform(controller, pending.target, pending.via) }
	}

	private suspend fun perform(
		active: ReaderController,
		target: ReaderTarget,
		via: OpenVia,
	) {
		// Example: a PDF source in reading mode without a split goes to the reading pane. The same
		// source with the reading split on goes to revealTarget below.
		val needsReading = target.mode == NoteSource.Mode.READING
		// Reading mode needs the paid unlock or a free surface.
		val canRead = needsReading && (BillingStore.entitlements.isUnlocked || active.freeSurface)
		// A reading note opens the reading mode at its piece; a PDF note never
		// forces the view over a surface that was PDF a moment ago.
		if (canRead && !active.readingMode) active.enterReadingMode()
		// A reading source normally travels to the Reading pane. If that cannot
		// happen (closed reading mode, or a split with a PDF source), fall back
		// to the PDF target below.
		if (active.readingMode && (needsReading || !active.readingSplit)) {
			// The serial changes on every request, so an identical target still counts as a new
			// reveal.
			active.readingReveal = ReaderController.ReadingRevealRequest(target, ++revealSerial)
			countSourceOpened(found = true, via = via)
			return
		}
		val found = active.revealTarget(target)
		countSourceOpened(found = found, via = via)
	}

	// A controller without a document id: its file's id is looked up locally,
	// or null when that fails.
	private suspend fun localDocumentId(active: ReaderController): String? {
		// No file means no id.
		val file = active.paper?.file ?: return null
		return runCatching { CitedPapers.localId(file) }.getOrNull()
	}

	companion object {
		/** The sidebar's width: what closing it gives back to the column. */
		val SIDEBAR_WIDTH = 300.dp

		/**
		 * Only opens from the theme list's "reveal source" count as theme
		 * sources opened. The request is counted, not proof that the pane
		 * reached the quote.
		 */
		fun countsAsThemeSource(via: OpenVia): Boolean = via == OpenVia.THEME_SOURCE

		/**
		 * Opens by any other route are not counted.
		 */
		fun countSourceOpened(found: Boolean, via: OpenVia) {
			if (countsAsThemeSource(via)) Analytics.themeSourceOpened(found)
		}

		/**
		 * The passage a stored highlight sends. When its body is in the text,
		 * that text (or the comment, when the text is blank) travels as the
		 * annotation with no quote.
		 */
		internal fun themePassage(first: StoredHighlight, pages: List<Int>): NotePassage =
			if (first.bodyInText) {
				// With the body in the text no quote is sent; a blank text falls back to the
				// comment, which may itself be null.
				NotePassage(
					quote = null,
					pages = pages,
					comment = first.text?.takeIf { it.isNotBlank() } ?: first.comment,
				)
			} else {
				NotePassage(quote = first.displayText, pages = pages, comment = first.comment)
			}
	}
}
