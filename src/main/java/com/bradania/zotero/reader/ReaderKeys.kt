package com.bradania.zotero.reader

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.bradania.zotero.keys.KeyAction
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.keys.KeyScope
import com.bradania.zotero.observability.Analytics

/** Share of the screen height one Page Up / Page Down scrolls. */
private const val SCREEN_SHARE = 0.9f

/** The PDF export for a controller, remembered against it so a new controller rebuilds it. */
@Composable
internal fun rememberPaperExport(controller: ReaderController): PaperExport {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the controller is a key; the context and scope from the first composition stay in use
    // until the controller changes.
    return remember(controller) { PaperExport(controller, context, scope) }
}

/**
 * Registers the reader's key handlers for [workspace] with the shared [KeyDispatcher] and unregisters them when the reader leaves
 * composition or any of [workspace], [host], [export] or [themes] changes.
 *
 * Two scoped handlers: the PAPER handler ([paperKey]) for the reading pane, which is told whether the find bar is active, and the
 * WINDOW handler ([readerWindowKey]) for window-wide actions. The copy verbs write plain text to the system clipboard.
 */
@Composable
internal fun ReaderKeyHandlers(
    workspace: ReaderWorkspace, host: ReaderHost?, export: PaperExport, themes: ReaderThemes,
) {
    val context = LocalContext.current
    // The handlers capture these four values, so a change to any of them disposes the old
    // registrations and registers fresh ones. A pane switch alone needs none, because both
    // handlers read workspace.active per key.
    DisposableEffect(workspace, host, export, themes) {
        // A missing clipboard service skips the copy silently.
        val copy: (String) -> Unit = { text ->
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Bradania", text))
        }
        // The predicate tells the dispatcher whether the find bar is active; it is read at
        // dispatch time, so it follows the active pane.
        val unregisterPane = KeyDispatcher.shared.register(
            KeyScope.PAPER,
            { workspace.active.find.active },
        ) { action, chord ->
            paperKey(action, workspace, host, export, themes, copy, pageKey = chord.isVolumeKey)
        }
        val unregisterWindow = KeyDispatcher.shared.register(
            KeyScope.WINDOW,
        ) { action, _ -> readerWindowKey(action, workspace, host, themes) }
        // Both handlers are unregistered together, before any re-registration under new keys.
        onDispose { unregisterPane(); unregisterWindow() }
    }
}

/**
 * The PAPER-scope handler: find and page navigation, the copy verbs, Send to Note, zoom, mode, the mark-up verbs, undo/redo, export,
 * closing and dismissing. Returns whether the action was handled; everything else returns false.
 */
internal fun paperKey(
    action: KeyAction, workspace: ReaderWorkspace, host: ReaderHost?, export: PaperExport, themes: ReaderThemes,
    copy: (String) -> Unit, pageKey: Boolean = false,
): Boolean {
    val c = workspace.active
    return when (action) {
        KeyAction.FIND -> {
            if (c.find.active) c.find.close() else c.find.open(ReaderFindModel.Field.QUERY)
            true
        }

        KeyAction.GO_TO_PAGE -> {
            c.find.open(ReaderFindModel.Field.PAGE)
            true
        }

        KeyAction.NEXT_MATCH -> {
            c.find.next()
            true
        }

        KeyAction.PREVIOUS_MATCH -> {
            c.find.previous()
            true
        }

        // Page keys scroll by most of a screen; when the chord is a volume key they turn the page instead.
        KeyAction.PAGE_UP -> {
            // pageKey is true only for volume-key chords.
            if (pageKey) c.turnPage(-1) else c.scrollByScreens(-SCREEN_SHARE)
            true
        }

        KeyAction.PAGE_DOWN -> {
            if (pageKey) c.turnPage(1) else c.scrollByScreens(SCREEN_SHARE)
            true
        }

        KeyAction.PAGE_LINE_UP -> {
            c.scrollByLine(-1)
            true
        }

        KeyAction.PAGE_LINE_DOWN -> {
            c.scrollByLine(1)
            true
        }

        KeyAction.FIRST_PAGE -> {
            c.goToFirstPage()
            true
        }

        KeyAction.LAST_PAGE -> {
            c.goToLastPage()
            true
        }

        KeyAction.COPY_WITH_PAGE -> c.copyableCitation
            ?.let {
                // The citation is copied before the copy is recorded. With no citation the key
                // returns false and stays unconsumed.
                copy(it); c.noteCopiedWithPage(
                Analytics.Surface.PDF,
                Analytics.Via.KEY,
            ); true
            }
            ?: false

        KeyAction.COPY_WITH_CITATION -> c.copyablePassage
            ?.let { c.copyWithCitation(it, Analytics.Surface.PDF, Analytics.Via.KEY); true }
            ?: false

        // A live selection takes precedence; otherwise the selected annotation, if it can be asked about.
        KeyAction.SIMILAR_PASSAGES -> if (c.selection != null) {
            c.askSimilarToSelection(); true
        } else if (c.canAskSimilarToAnnotation) {
            c.askSimilarToSelectedAnnotation(); true
        } else false

        KeyAction.SEND_TO_NOTE -> themes.sendCurrent(c)

        KeyAction.ZOOM_IN -> {
            c.zoomIn()
            true
        }

        KeyAction.ZOOM_OUT -> {
            c.zoomOut()
            true
        }

        KeyAction.FIT_WIDTH -> {
            c.fitWidth()
            true
        }

        KeyAction.TOGGLE_ZOOM -> {
            c.toggleZoom()
            true
        }

        // Enters Reading mode, or leaves it back to the paper.
        KeyAction.TOGGLE_MODE -> {
            // Leaving only clears the flag; entering goes through enterReadingMode.
            if (c.readingMode) c.readingMode = false else c.enterReadingMode()
            true
        }

        // Toggling is allowed while already in dual-pane even when splitting isn't possible, so
        // dual-pane can always be left.
        KeyAction.DUAL_PANE -> if (workspace.dualPane || workspace.canSplit) {
            workspace.toggleDualPane(); true
        } else false

        KeyAction.FIGURE_SLOT -> {
            c.structure.figureSlotVisible = !c.structure.figureSlotVisible
            true
        }

        // The figure slot steps only while it is visible.
        KeyAction.FIGURE_PREVIOUS -> if (c.structure.figureSlotVisible) {
            c.structure.stepFigure(-1); true
        } else false

        KeyAction.FIGURE_NEXT -> if (c.structure.figureSlotVisible) {
            c.structure.stepFigure(1); true
        } else false

        KeyAction.HIGHLIGHT -> markup(c, "highlight")
        KeyAction.UNDERLINE -> markup(c, "underline")
        KeyAction.PEN -> {
            c.toggle(ArmedTool.Pen)
            true
        }

        KeyAction.ERASER -> {
            c.toggle(ArmedTool.Eraser)
            true
        }

        KeyAction.UNDO -> if (c.canUndo) {
            c.undo(); true
        } else false

        KeyAction.REDO -> if (c.canRedo) {
            c.redo(); true
        } else false

        KeyAction.BOOKMARK -> {
            c.toggleBookmark()
            true
        }

        KeyAction.EXPORT -> {
            export.run()
            true
        }

        // Leaves dual-pane first; otherwise goes back to the library when there is a host.
        KeyAction.CLOSE_PANE -> when {
            workspace.dualPane -> {
                workspace.toggleDualPane(); true
            }

            host != null -> {
                host.onBackToLibrary(); true
            }

            else -> false
        }

        KeyAction.DELETE -> if (c.selectedHighlightId != null) {
            c.deleteSelectedHighlight(); true
        } else false

        KeyAction.ESCAPE -> escape(c)

        else -> false
    }
}

/**
 * A mark-up verb against the active pane: marks up a live selection right away; otherwise toggles the matching markup hint off, or arms
 * a hint of [kind]. Always consumes the key.
 */
private fun markup(c: ReaderController, kind: String): Boolean {
    when {
        // Any kind other than "highlight" marks up as an underline.
        c.selection != null ->
            if (kind == "highlight") c.highlightSelection() else c.underlineSelection()

        // The hint is disarmed only when the same kind is armed; a different kind is replaced by
        // arming this one.
        c.markupHint == kind -> c.disarm()
        else -> c.arm(ArmedTool.MarkupHint(kind))
    }
    return true
}

/**
 * Innermost dismissible thing first, so Escape backs out one level at a time: shelf, find, armed tool, the last sticky panel, the
 * selection. Returns false when nothing was dismissed.
 */
private fun escape(c: ReaderController): Boolean {
    // The shelf state is session-wide rather than per pane, so it is dismissed before anything in
    // the active pane.
    if (OpenDocumentsSession.shelfExpanded) {
        OpenDocumentsSession.shelfExpanded = false; return true
    }
    if (c.find.active) {
        c.find.close(); return true
    }
    if (c.armedTool != null) {
        c.disarm(); return true
    }
    if (c.openStickyPanels.isNotEmpty()) {
        // One press closes only the last panel in the list; the rest take further presses.
        c.closeStickyPanel(c.openStickyPanels.last()); return true
    }
    if (c.selection != null || c.selectedHighlightId != null) {
        c.deselect(); return true
    }
    return false
}

/**
 * The WINDOW-scope handler: the themes column, the library sidebar, the shelf of open documents and walking the shelf. The shelf
 * actions need a [host].
 */
internal fun readerWindowKey(
    action: KeyAction, workspace: ReaderWorkspace, host: ReaderHost?, themes: ReaderThemes,
): Boolean {
    val c = workspace.active
    return when (action) {
        KeyAction.TOGGLE_THEME -> {
            // The first theme is selected only after toggling has shown the column, not when it
            // has hidden it.
            themes.toggle(); if (themes.columnShown) themes.themeHost.selectFirst(); true
        }

        KeyAction.TOGGLE_LIBRARY -> {
            // The sidebar isn't toggled in Reading mode.
            if (!c.readingMode) {
                c.sidebarVisible = !c.sidebarVisible; true
            } else false
        }

        // Without a host or with no open papers, the key is left unhandled.
        KeyAction.OPEN_DOCUMENTS -> if (host == null || OpenDocumentsSession.papers.isEmpty()) false
        else {
            OpenDocumentsSession.shelfExpanded = !OpenDocumentsSession.shelfExpanded
            // Use is recorded only when the shelf opens, not when it closes.
            if (OpenDocumentsSession.shelfExpanded) Analytics.featureUsed(
                Analytics.Feature.SHELF_OPENED, Analytics.Via.KEY,
                if (c.readingMode) Analytics.Surface.READING else Analytics.Surface.PDF,
            )
            true
        }

        // A step of 1 walks to the next paper on the shelf and -1 to the previous one, reported as
        // a shelf open.
        KeyAction.NEXT_PAPER -> if (host == null) false else {
            workspace.walkShelf(
                1,
                host,
                Analytics.OpenVia.SHELF,
            )
            true
        }

        KeyAction.PREVIOUS_PAPER -> if (host == null) false else {
            workspace.walkShelf(
                -1,
                host,
                Analytics.OpenVia.SHELF,
            )
            true
        }

        else -> false
    }
}
