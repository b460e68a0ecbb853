/*
 * Lists every action the paywall gate knows about and, for each, whether it is paid, which call
 * site in the iPad app it mirrors, how the paywall frames it and which analytics gate it reports.
 * Every paid entry names a gate, and every unpaid entry leaves gate at its null default. The
 * reason is FEATURE_LOCKED everywhere except the two local-import entries. Several entries share
 * one gate, so analytics groups them: INK_ON, PEN, ERASER, READING_PEN and DELETE_INK all report
 * INK.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/**
 * Every action the paywall gate covers, mirrored from the iPad app. Each
 * entry records the iPad gate site it ports.
 *
 * @param paid true when the action is gated behind the paywall; false marks
 *   an ungated action (copying / exporting what is on the screen, resolving
 *   a conflict, turning ink off and the like).
 * @param ipad the iPad call site this models.
 * @param reason the paywall framing, carried for every entry, not only the
 *   paid ones.
 * @param gate the analytics `gate` ([Analytics.PaywallGate]); null for the
 *   ungated entries.
 */
enum class GatedAction(
    val paid: Boolean,
    val ipad: String,
    val reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
    val gate: Analytics.PaywallGate? = null,
) {
    // ── paid: annotations, ink, history and notes ──
    CREATE_ANNOTATION(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "captureHighlightFromSelection, captureHighlightFromPenStroke, commitRectHighlight, beginStickyPlacement, beginFreeTextPlacement, toggleImageAnnotationTool, ReaderToolbar rect / HL pen"),
    /**
     * Turning ink on and turning it off are separate entries. Only INK_ON is paid, so the off path
     * (INK_OFF) never reaches the paywall.
     */
    INK_ON(true, gate = Analytics.PaywallGate.INK, ipad = "ReaderStatusBar ink toggle: gate switching it on, never off"),
    PEN(true, gate = Analytics.PaywallGate.INK, ipad = "ReaderStatusBar ink toggle / ReaderScreen+Keys togglePencilToolFromKeys"),
    /**
     * Erasing needs ink to be enabled. ERASER therefore shares the INK gate rather than having a
     * gate of its own.
     */
    ERASER(true, gate = Analytics.PaywallGate.INK, ipad = "eraser lives behind the gated ink-on toggle (PencilTool.eraser ⇒ inkEnabled; Reading Mode alike)"),
    READING_PEN(true, gate = Analytics.PaywallGate.INK, ipad = "Reading Mode ink needs model.inkEnabled, gated when turned on"),
    /**
     * Deleting ink reports under INK, while deleting any other annotation reports under ANNOTATE.
     * Removing ink is treated as the eraser's job.
     */
    DELETE_INK(true, gate = Analytics.PaywallGate.INK, ipad = "InkStrokeMenu deleteInkStrokes / clearInkPage, AnnotationListSheet ink swipe: no gate on the iPad (reported as an iPad gap); removing ink is the eraser's act, spec §8.7 削除"),
    DELETE_ANNOTATION(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "PDFKitInkView.deleteAnnotationFromMenu, sticky panel onDelete, AnnotationListSheet swipe, handleExternalAnnotationDelete"),
    RECOLOR_ANNOTATION(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "PDFKitInkView.recolorAnnotationFromMenu"),
    ROTATE_FREE_TEXT(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "PDFKitInkView.rotateFreeTextFromMenu / setFreeTextRotationFromMenu"),
    MOVE_FREE_TEXT(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "PDFKitInkView+FreeTextOverlays drag end"),
    /**
     * EDIT_FREE_TEXT and EDIT_COMMENT go through canModifyAnnotations, whereas UNDO_REDO skips
     * that check and stays unpaid.
     */
    EDIT_FREE_TEXT(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "saveFreeTextEditor → AnnotationDocument.updateFreeText (canModifyAnnotations)"),
    EDIT_AREA(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "PDFKitInkView+RectHighlight handle drag end"),
    EDIT_STICKY(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "stickyFloatingPanel onSave (text and colour)"),
    EDIT_COMMENT(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "saveCommentEditor → AnnotationDocument.updateComment (canModifyAnnotations)"),
    MOVE_STICKY(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "PDFKitInkView+StickyGestures drag end"),
    /**
     * HISTORY_RESTORE is reported by this entry alone. No other entry uses that gate.
     */
    RESTORE_FROM_HISTORY(true, gate = Analytics.PaywallGate.HISTORY_RESTORE, ipad = "historySheet onRestore"),
    READING_MODE_RECOLOR(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "ReadingModeView+Markups markupMenu recolor (gated from 2026-09-19)"),
    READING_MODE_DELETE(true, gate = Analytics.PaywallGate.ANNOTATE, ipad = "ReadingModeView+Markups handleDeleteAnnotations (gated from 2026-09-19)"),
    /**
     * SEND_NOTES is shared by three paid entries: SEND_NOTES_TO_ZOTERO, THEME_ZOTERO_NOTE and
     * PAPER_CARDS_TO_ZOTERO. Analytics cannot tell these three apart by gate.
     */
    SEND_NOTES_TO_ZOTERO(true, gate = Analytics.PaywallGate.SEND_NOTES, ipad = "ReaderScreen+ZoteroNotes (gated in parallel, 2026-09-19)"),
    THEME_ZOTERO_NOTE(true, gate = Analytics.PaywallGate.SEND_NOTES, ipad = "ThemeMoreMenu.sendToZotero: require(gate: .sendNotes)"),

    // The two entries framed as a local import.
    ADD_PDF_TO_ZOTERO(true, reason = PaywallContext.LOCAL_IMPORT, gate = Analytics.PaywallGate.ADD_PDF, ipad = "LibraryScreen+Toolbar: before the picker once the allowance is spent, else the picked file decides (LocalPDFRouting.requireLocalImport / mayOpen as: .addToZotero)"),
    /**
     * This entry shares the LOCAL_IMPORT reason with ADD_PDF_TO_ZOTERO but reports a different
     * gate. The reason chooses the paywall framing and the gate chooses the analytics bucket, so
     * the two can diverge.
     */
    OPEN_LOCAL_PDF(true, reason = PaywallContext.LOCAL_IMPORT, gate = Analytics.PaywallGate.LOCAL_IMPORT, ipad = "LocalPDFRouting.mayOpenLocally(.openPicker / .openIn)"),

    // ── paid surfaces ──
    DEFAULT_TWO_PANES(true, gate = Analytics.PaywallGate.SPLIT, ipad = "DualPaneSettingsView defaultReaderLayout segment (requirePaidSurface)"),
    /**
     * The single and batch figure exports share the EXTRACT gate. The ipad strings record a
     * freeSurface exception when the paper, or every paper in the batch, is a sample.
     */
    EXPORT_FIGURES(true, gate = Analytics.PaywallGate.EXTRACT, ipad = "ReaderScreen+FigureExport.exportFiguresAndTables: requirePaidSurface(.extract, freeSurface: the sample)"),
    EXPORT_FIGURES_BATCH(true, gate = Analytics.PaywallGate.EXTRACT, ipad = "PaperBatchSheet.start: requirePaidSurface(.extract, freeSurface: papers.allSatisfy(isSample))"),
    /**
     * COMPARE_SECTIONS starts from the same batch sheet as EXPORT_FIGURES_BATCH and has the same
     * all-samples exception, but it reports SECTIONS.
     */
    COMPARE_SECTIONS(true, gate = Analytics.PaywallGate.SECTIONS, ipad = "PaperBatchSheet.start: requirePaidSurface(.sections, freeSurface: papers.allSatisfy(isSample))"),
    THEME_COLUMN(true, gate = Analytics.PaywallGate.THEMES_COLUMN, ipad = "ReaderScreen+Theme.openThemeColumn: requirePaidSurface(.themesColumn, freeSurface: activePaneIsFreeSurface)"),
    /**
     * THEME_COLUMN and MANUSCRIPT_COLUMN are paid, while their sheet and open counterparts further
     * down are unpaid. Which surface is shown decides whether the gate applies.
     */
    MANUSCRIPT_COLUMN(true, gate = Analytics.PaywallGate.MANUSCRIPT, ipad = "ReaderScreen+Manuscript.openManuscriptColumn: requirePaidSurface(.manuscript, freeSurface: activePaneIsFreeSurface)"),

    // ── paid, cross-paper / on-device ──
    SIMILAR_PASSAGES(true, gate = Analytics.PaywallGate.SIMILAR, ipad = "ReaderScreen+RelatedPassages.findRelatedPassages: requireCrossPaper(gate: .similar), no sample exception"),
    /**
     * NOTE_ORGANIZE, PAPER_CARDS and THEME_SUGGESTIONS each report a gate of their own under the
     * on-device AI check.
     */
    NOTE_ORGANIZE(true, gate = Analytics.PaywallGate.NOTE_ORGANIZE, ipad = "NoteOrganizeModel.run: requireOnDeviceAI(gate: .noteOrganize)"),
    PAPER_CARDS(true, gate = Analytics.PaywallGate.PAPER_CARDS, ipad = "PaperCardBatchSheet: requireOnDeviceAI(gate: .paperCards, freeSurface: papers.allSatisfy(isSample))"),
    THEME_SUGGESTIONS(true, gate = Analytics.PaywallGate.THEME_SUGGESTIONS, ipad = "ThemeSuggestionsSection locked row's Find: requireOnDeviceAI(gate: .themeSuggestions)"),
    /**
     * Although this entry sits with the paper-card entries, it reports SEND_NOTES rather than
     * PAPER_CARDS.
     */
    PAPER_CARDS_TO_ZOTERO(true, gate = Analytics.PaywallGate.SEND_NOTES, ipad = "PaperCardZoteroButton.send: require(gate: .sendNotes)"),

    // ── structures ──
    VIEW_STRUCTURE(true, gate = Analytics.PaywallGate.STRUCTURES, ipad = "StructureOpen.open / openSelection: require(gate: .structures)"),

    // ── ungated ──
    COPY_WITH_PAGE(false, ipad = "PDFKitInkView+CopyWithPage, ReadingModeView+CopyWithPage: no gate"),
    /**
     * The ungated entries pass false and omit gate, leaving it null. They still carry
     * FEATURE_LOCKED as their reason, because every entry has one.
     */
    COPY_WITH_CITATION(false, ipad = "CopyWithCitation.copy: no gate; CitationSources.current asks Zotero only while unlocked"),
    COPY_CITATION(false, ipad = "CitationCopy.copy (BibTeX, citation key): no gate; the item is asked for only while unlocked"),
    NOTES_FOLDER(false, ipad = "NotesFolderSettingsSection / NotesFolderSync: no gate"),
    /**
     * THEME_SEND is unpaid, including creating, renaming and deleting themes, even though opening
     * the theme column is paid.
     */
    THEME_SEND(false, ipad = "ReaderScreen+Theme.sendToTheme, ResearchThemesStore.create / rename / delete: no gate"),
    THEME_SHEET(false, ipad = "ThemeSheet (openThemeSheet for a locked reader): no gate"),
    THEME_EXPORT(false, ipad = "ThemeMoreMenu export: no gate; ExportKind.themeMarkdown / themeDocx"),
    MANUSCRIPT_OPEN(false, ipad = "ManuscriptStore.open, ManuscriptPreview.unlock: no gate"),
    MANUSCRIPT_SHEET(false, ipad = "ManuscriptColumnView in scholarFormSheet (showSheet for a locked reader or a compact width): no gate"),
    /**
     * This entry has no gate of its own because the Reading Mode gate already covers the action.
     */
    READING_CARD_EXPORT(false, ipad = "ReaderScreen+FigureExport.performFigureAction: no gate of its own (Reading Mode's gate covers it)"),
    /**
     * Undo and redo are unpaid even when they change annotations that are paid to edit.
     */
    UNDO_REDO(false, ipad = "AnnotationDocument.undo / redo: no gate (goes around canModifyAnnotations on purpose)"),
    RESOLVE_CONFLICT(false, ipad = "ConflictResolutionSheet: no gate"),
    /**
     * INK_OFF is the unpaid counterpart to INK_ON, so switching ink off is never blocked.
     */
    INK_OFF(false, ipad = "ReaderStatusBar ink toggle: switching off is never gated"),
    /**
     * Automatic per-paper annotation sync stays unpaid.
     */
    PER_PAPER_SYNC(false, ipad = "ReaderScreen autoSyncAnnotationsIfNeeded: no gate"),
}
