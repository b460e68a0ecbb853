/*
 * Builds reading mode: a reflowed text column for the open PDF, with its chrome, find and
 * selection bars, read-aloud, translation and dialogs around it. rememberReadingColumn supplies
 * the items (null while parsing) and their source blocks. An effect hands each new column to the
 * selection, search, ink and translation state. Jumps from search hits, links, reveals and
 * bookmarks all go through the local show(), which asks ReadingNavigator to scroll and may tint
 * the landing item. Keyboard actions go to a ReadingScreenKeyTarget rebuilt on every composition;
 * the shared KeyDispatcher reaches it for as long as the screen is composed. The private
 * composables below draw the selection bar, wire translation, show its chips and list handwriting
 * that could not be placed.
 */
package com.bradania.zotero.reading

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import com.bradania.zotero.ai.OwnKeyApprovalDialog
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.keys.KeyFront
import com.bradania.zotero.keys.KeyScope
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ManuscriptMenu
import com.bradania.zotero.reader.ManuscriptMenuItems
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderTranslation
import com.bradania.zotero.reader.ThemeReveal
import com.bradania.zotero.reading.citation.ReadingInlineLink
import com.bradania.zotero.settings.TranslationSettingsDialog
import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationShareSync
import com.bradania.zotero.translation.TranslationThermal
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.StatusChip
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** How long a status line stays up. */
private const val STATUS_LINE_MS = 3_000L

/** How long a link's target keeps its tint after the jump. */
private const val LINK_TINT_MS = 1_500L

/**
 * Reading mode: the paper reflowed into one text column, with its top bar (back, split, bookmark,
 * pen and eraser, text size, read aloud, menu), find and selection bars, the page chrome, the
 * read-aloud bar, the translation chips and the dialogs. [loadLayout] is the reader's own
 * envelope loader, which the column also reaches through [readerState]'s structure.
 */
@Suppress("LongMethod", "LongParameterList", "UNUSED_PARAMETER")
@Composable
internal fun ReadingScreen(
    document: OpenPdfDocument,
    fileId: String,
    readerState: ReaderController,
    figureSource: ReadingFigureSource,
    manuscriptMenuOpen: Boolean,
    manuscriptDropTargetActive: Boolean,
    loadLayout: suspend () -> String?,
    onLookupArticle: (String) -> Unit,
    onReadingSelection: (ReadingThemeCapture) -> Unit,
    onReadingMarkup: (StoredHighlight) -> Unit,
    onToggleTheme: () -> Unit,
    readingMenuVisible: Boolean,
    manuscriptMenu: ManuscriptMenu,
    onSwapSplit: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onCloseReadingMode: () -> Unit,
) {
    val controller = readerState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    // The column state is the source for everything below: items stays null until parsing
    // finishes, error marks a document that cannot be reflowed, and partial marks a column whose
    // rows are still arriving.
    val column = rememberReadingColumn(document, fileId, controller)
    val items = column.items
    val sources = column.sources
    val listState = rememberLazyListState()
    val registry = remember { ReadingTextRegistry() }
    // Keyed on the registry, which is remembered once, so the selection survives recompositions
    // and is only reset explicitly when a new column arrives.
    val selection = remember(registry) { ReadingColumnSelectionState(registry) }
    val search = remember { ReadingSearchState() }
    val textScale = rememberReadingScale()
    val dialogs = remember { ReadingDialogs() }
    // Rebuilt only when the controller changes; the onArm callback runs on arming, and the notice
    // flag is raised only while the preference says it was never seen.
    val ink = remember(controller) {
        ReadingInkController(controller.ink, controller.inkDocumentId.orEmpty(), scope, onArm = {
            // The first armed pen explains how handwriting follows the reflowed text.
            if (!AppPrefs.readingInkLayoutNoticeSeen) dialogs.inkLayoutNotice = true
        })
    }
    val translation = controller.translation
    // A new column resets the selection, re-runs the search and re-places ink and translation.
    LaunchedEffect(items, sources) {
        // Runs again whenever either the item list or the sources change; while items is null
        // (still parsing) nothing is touched, so the old selection and search stay as they were.
        val loaded = items ?: return@LaunchedEffect
        selection.reset(loaded)
        search.onItems(loaded)
        ink.show(loaded, sources)
        translation?.state?.setBlocks(loaded)
    }
    // Bookmarks load once per controller; the top bar's bookmarked flag and the bookmark dialog
    // read them afterwards.
    LaunchedEffect(controller) { controller.loadReadingBookmarks() }
    val tools = rememberReadingColumnTools(controller, ink, column, registry, selection, figureSource)
    val navigator = remember(listState, registry, scope) { ReadingNavigator(listState, registry, scope) }
    // topItem is a State rather than a value, so the position effect gets a lambda and reads the
    // current top item whenever it runs rather than the one from this composition.
    val topItem = rememberTopReadingItem(listState, column)
    ReadingPositionEffect(controller, column) { topItem.value }
    ReadingScrollTargetEffect(controller, column, listState, navigator, fileId)
    // Remembered per controller so the links helper keeps the same lambda across recompositions;
    // it yields null when there is no citation tree or no bibliography.
    val citationNumbers = remember(controller) {
        suspend { controller.structure.citationAst()?.bibliography?.entryNumbers }
    }
    val links = rememberReadingColumnLinks(document, fileId, column, citationNumbers)

    // Built once for the screen's lifetime with no remember keys, so the voice keeps the first
    // context; the rate starts from preferences and changes are written back through
    // AppPrefs::updateReadAloudRate.
    val readAloud = remember {
        ReadAloudController(TtsReadAloudVoice(context), AppPrefs.readAloudRate, AppPrefs::updateReadAloudRate)
    }
    // Hands the controller to a release effect, so speech is let go when the screen leaves
    // composition.
    DisposableEffect(readAloud) { ReadAloudReleaseEffect(readAloud) }
    PauseReadAloudOnTalkBackFocus(readAloud)
    // The spoken sentence stays in view while the column is at rest.
    val spoken = readAloud.current
    // Restarts on each new spoken sentence and follows only its first span; a sentence without
    // spans, or no sentence at all, leaves the list where it is. column.items is read at run time,
    // not the captured items.
    LaunchedEffect(spoken) {
        val span = spoken?.spans?.firstOrNull() ?: return@LaunchedEffect
        listState.followSpokenSentence(column.items.orEmpty(), span, registry, AppPrefs.einkOptimized)
    }

    // Only two values are used here: NONE shows the top chrome and full page chrome; a blank tap
    // flips between NONE and ALL.
    var fold by remember { mutableStateOf(ChromeFold.NONE) }
    val searchOpen = remember { mutableStateOf(false) }
    val searchFocusPending = remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    // An empty string means no chip. The clearing effect is keyed on the text, so a new message
    // restarts the 3 000 ms timer. Setting the same text again is an equal state value and does
    // not restart it.
    val statusLine = remember { mutableStateOf("") }
    var tinted by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(statusLine.value) {
        if (statusLine.value.isNotEmpty()) {
            delay(STATUS_LINE_MS)
            statusLine.value = ""
        }
    }
    // Same pattern as the status line: each new tinted id clears itself 1 500 ms later, and a new
    // jump inside that time restarts the timer for the new id.
    LaunchedEffect(tinted) {
        if (tinted != null) {
            delay(LINK_TINT_MS)
            tinted = null
        }
    }
    // Find opens in two steps, with a pending flag set next to searchOpen. The flag is cleared
    // whether or not the focus request succeeded, so a failed request is not retried.
    LaunchedEffect(searchOpen.value, searchFocusPending.value) {
        if (searchOpen.value && searchFocusPending.value) {
            // The field exists only once the bar has been composed.
            runCatching { searchFocus.requestFocus() }
            searchFocusPending.value = false
        }
    }

    /** Scrolls to [target] in the current column; [tint] marks the landing part for a moment. */
    fun show(target: ReadingScrollTarget, tint: Boolean = false, keepIfVisible: Boolean = false) {
        // Does nothing while the column is still parsing; otherwise the navigator resolves the
        // target against the current items, sources and partial flag.
        val list = column.items ?: return
        val landed = navigator.show(target, list, column.sources, column.partial, keepIfVisible = keepIfVisible)
        // Only a resolution of kind At names the row it landed on, so other outcomes leave the
        // tint untouched.
        if (tint && landed is ReadingScrollResolution.At) tinted = landed.itemId
    }
    // A hit whose index is outside the current items is dropped. Hits, unlike links and bookmarks,
    // ask with keepIfVisible set and without a tint.
    val showHit: (ReadingSearch.Hit) -> Unit = { hit ->
        column.items?.getOrNull(hit.itemIndex)?.let { show(ReadingScrollTarget.Block(it.id, hit.start), keepIfVisible = true) }
    }
    // Block links scroll inside the column and tint the target; citation links leave the column
    // and hand their label to onLookupArticle.
    val onLinkTap: (ReadingInlineLink) -> Unit = { link ->
        when (val destination = link.destination) {
            is ReadingInlineLink.Destination.Block ->
                show(ReadingScrollTarget.Block(destination.id, destination.characterIndex), tint = true)
            is ReadingInlineLink.Destination.Citation -> onLookupArticle(destination.label)
        }
    }

    // Guide and theme landings come as reveal requests; the column shows the row they land on.
    val reveal = controller.readingReveal
    // Keyed on the reveal and the items, so a pending reveal is tried again each time the rows
    // change. If no landing row is found, the request stays pending. A landing without a range
    // scrolls to character 0 of the row.
    LaunchedEffect(reveal, items) {
        val target = reveal?.target ?: return@LaunchedEffect
        val rows = items.orEmpty().map { ThemeReveal.ReadingRow(it.id, it.sourceBlockId, it.sourcePage, it.text) }
        val landing = ThemeReveal.readingLanding(target, rows) ?: return@LaunchedEffect
        show(ReadingScrollTarget.Block(landing.rowId, landing.range?.first ?: 0), tint = true)
        // A landing made on the whole column is done; a partial one is tried again as rows load.
        if (!column.partial) controller.readingReveal = null
    }

    // The selection as spans of items with their source blocks, for markups and theme captures.
    fun selectedRequests(): List<Triple<ReadingItem, SourceBlock, ReadingTextSpan>> =
        selection.spans.mapNotNull { span ->
            val item = column.itemsById[span.itemId] ?: return@mapNotNull null
            // Spans whose item or source block cannot be found in the current column are dropped
            // silently, so the list may be shorter than selection.spans.
            val block = column.sources[item.sourceBlockId] ?: return@mapNotNull null
            Triple(item, block, span)
        }
    // Returns false without touching the selection when no span resolves. Otherwise the requests
    // are built first and the selection is cleared at once. The save coroutine keeps its own list
    // and does not depend on the cleared selection.
    val markSelection: (String) -> Boolean = { kind ->
        val requests = selectedRequests()
        if (requests.isEmpty()) {
            false
        } else {
            scope.launch { saveReadingMarkups(controller, kind, requests, document) }
            selection.clear()
            true
        }
    }
    // Gives null for an empty selection or when no span resolves. The first resolved span supplies
    // blockId and range: a span from 10 to 25 gives range 10 until 25, ending at 24.
    val themeCapture: () -> ReadingThemeCapture? = {
        val range = selection.selection?.takeUnless { it.isEmpty }
        val first = selectedRequests().firstOrNull()
        if (range == null || first == null) {
            null
        } else {
            // The page comes from ReadingText.pages when it finds any. Otherwise it falls back to
            // the item's sourcePage minus one, so sourcePage 5 gives page 4.
            val (item, _, span) = first
            val pages = ReadingText.pages(selection.spans, column.itemsById, column.sources)
            ReadingThemeCapture(
                text = selection.model.pasteboardText(range.start, range.end),
                pages = pages,
                blockId = item.sourceBlockId,
                range = span.start until span.end,
                page = pages.firstOrNull() ?: (item.sourcePage - 1),
            )
        }
    }
    // stringResource works only in composition. The message is resolved here because the key
    // target is a plain object whose handlers run outside it.
    val nothingToRead = stringResource(R.string.read_aloud_nothing_to_read)
    // Rebuilt on each composition, so scale, items and selection.selection are the values of this
    // pass; the bars below call the same object.
    val keys = ReadingScreenKeyTarget(
        search = search,
        searchOpen = searchOpen,
        searchFocusPending = searchFocusPending,
        showHit = showHit,
        textScale = textScale,
        scale = textScale.scale,
        controller = controller,
        selectionState = selection,
        column = column,
        sources = sources,
        context = context,
        onSendToTheme = onReadingSelection,
        themeCapture = themeCapture,
        items = items,
        readAloud = readAloud,
        nothingToRead = nothingToRead,
        topItem = topItem,
        statusLine = statusLine,
        scope = scope,
        listState = listState,
        density = density,
        markSelection = markSelection,
        inkController = ink,
        selection = selection.selection,
    )
    // The dispatcher callback below is registered once. Reading through this holder makes each key
    // press use the latest target without registering again.
    val currentKeys = rememberUpdatedState(keys)
    // Reading keys go to this screen while it is shown.
    DisposableEffect(Unit) {
        // The screen claims the reading front for its whole time in composition and restores the
        // earlier front on disposal. The searchOpen lambda is handed to register alongside the
        // READING scope.
        val dispatcher = KeyDispatcher.shared
        val before = dispatcher.front
        dispatcher.front = KeyFront.READER_READING
        val unregister = dispatcher.register(KeyScope.READING, { searchOpen.value }) { action, _ ->
            readingKey(action, currentKeys.value)
        }
        OnDisposeEffect {
            unregister()
            dispatcher.front = before
        }
    }

    // Rebuilt only when these keys change. The callbacks inside read dialogs and fold through
    // their state holders, so they see current values without rebuilding the env.
    val env = remember(figureSource, registry, ink, tools, controller.readingSplitOffered) {
        ReadingRowEnv(
            figures = figureSource,
            onPreview = { bitmap, page -> dialogs.preview = bitmap to page },
            onOpenInPdf = { page -> controller.openFigureInPdf(page, controller.readingSplitOffered) },
            opensPdfBeside = controller.readingSplitOffered,
            onMarkupTap = { dialogs.markupMenu = it },
            // A tap on plain text folds the chrome away, or brings it back.
            onBlankTap = { fold = if (fold == ChromeFold.NONE) ChromeFold.ALL else ChromeFold.NONE },
            onLinkTap = { onLinkTap(it) },
            ink = ink,
            input = tools.input,
            textRegistry = registry,
        )
    }

    // Translation pauses only while it is switched on and the device is hot. SERIOUS heat pauses
    // unless the reader chose to continue anyway; CRITICAL pauses regardless. With no translation
    // the result is false.
    val translationThermalPause = translation != null && translation.state.enabled && (
        TranslationThermal.level == TranslationThermal.Level.SERIOUS && !TranslationThermal.continueAnyway ||
            TranslationThermal.level == TranslationThermal.Level.CRITICAL
        )
    // Null when the controller offers no translation, which hides the three translation entries in
    // the menu.
    val translationMenu = translation?.let { rememberReadingTranslation(it, fileId, listState, items, translationThermalPause) }

    BoxWithConstraints(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Widths of 600 dp and up count as wide for the top bar.
        val wide = maxWidth >= 600.dp
        // Error wins over loading. The list's padding of 80 dp on top and 120 dp at the bottom
        // leaves room for the chrome drawn over it.
        when {
            column.error -> Text(
                stringResource(R.string.reading_unavailable_document),
                Modifier.align(Alignment.Center).padding(24.dp),
            )
            items == null -> Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp))
                Text(stringResource(R.string.reading_parsing), Modifier.padding(start = 12.dp))
            }
            else -> ReadingColumnList(
                column = column,
                items = items,
                listState = listState,
                scale = textScale.scale,
                env = env,
                controller = controller,
                selection = selection,
                search = search,
                links = links,
                annotations = controller.annotations.highlights,
                contentPadding = PaddingValues(start = 24.dp, top = 80.dp, end = 24.dp, bottom = 120.dp),
                modifier = Modifier
                    .fillMaxSize()
                    .readingColumnGestures(tools, document, column, listState, scope, textScale, selection, registry),
                readAloud = readAloud,
                tintedItemId = tinted,
                translation = translation?.state,
                translationThermalPause = translationThermalPause,
            )
        }
        ReadingScaleBadge(textScale, Modifier.align(Alignment.TopCenter).padding(top = 96.dp))

        Column(Modifier.align(Alignment.TopCenter).fillMaxWidth()) {
            // The top bar disappears when the chrome is folded, but the find bar sits outside this
            // check and stays up while searching.
            if (fold == ChromeFold.NONE) {
                val top = topItem.value
                // The page counts as bookmarked when any bookmark's block id equals the top item's
                // id. split is null, not false, when splitting is not offered.
                ReadingTopBar(
                    onBack = onCloseReadingMode,
                    wide = wide,
                    split = if (controller.readingSplitOffered) controller.readingSplit else null,
                    onSplit = { keys.toggleSplit() },
                    bookmarked = top != null && controller.readingBookmarks.any { it.blockId == top.id },
                    onBookmark = { keys.bookmark() },
                    onBookmarkList = { dialogs.bookmarks = true },
                    ink = ink,
                    textScale = textScale,
                    readAloudActive = readAloud.isActive,
                    onReadAloud = { keys.readAloud() },
                    more = { dismiss ->
                        ReadingMenuItem(outlineMenuText, outlineMenuIcon) { dismiss(); dialogs.outline = true }
                        ReadingMenuItem(bookmarksMenuText, bookmarksMenuIcon) { dismiss(); dialogs.bookmarks = true }
                        if (controller.readingSplitOffered) {
                            // Split and swap entries appear only when available: split when the
                            // controller offers it, swap when the caller passed onSwapSplit.
                            ReadingMenuItem(splitMenuText, splitMenuIcon) { dismiss(); keys.toggleSplit() }
                        }
                        onSwapSplit?.let { swap -> ReadingMenuItem(swapSidesMenuText, swapSidesMenuIcon) { dismiss(); swap() } }
                        ReadingMenuItem(undoMenuText, undoMenuIcon, enabled = controller.canUndo) { dismiss(); controller.undo() }
                        ReadingMenuItem(redoMenuText, redoMenuIcon, enabled = controller.canRedo) { dismiss(); controller.redo() }
                        ReadingMenuItem(
                            if (readingMenuVisible) sendThemesMenuText else noThemesMenuText,
                            sendThemesMenuIcon,
                        ) { dismiss(); onToggleTheme() }
                        if (manuscriptMenuOpen) ManuscriptMenuItems(manuscriptMenu, dismiss)
                        translationMenu?.let { menu ->
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.reading_translation_toggle)) },
                                trailingIcon = { Switch(checked = menu.shownOn, onCheckedChange = null) },
                                onClick = { dismiss(); menu.onToggle() },
                            )
                            // Redo is offered only while translation is switched on; the settings
                            // entry is there whenever translation exists.
                            ReadingMenuItem(translationSettingsMenuText, null) { dismiss(); menu.onOpenSettings() }
                            if (menu.shownOn) ReadingMenuItem(translationRedoMenuText, null) { dismiss(); menu.onRedo() }
                        }
                        ReadingMenuItem(reportLayoutIssueMenuText, reportLayoutIssueMenuIcon) {
                            dismiss()
                            // Reporting starts with a consent dialog raised through the dialog
                            // flags rather than sending anything here.
                            dialogs.layoutIssueConsent = true
                        }
                    },
                )
            }
            if (searchOpen.value) {
                // Submit searches the items current at the time of the tap, and stepping moves by
                // delta. Either way a hit is shown through showHit, and nothing happens when there
                // is no hit.
                ReadingFindBar(
                    search = search,
                    focus = searchFocus,
                    onSubmit = {
                        column.items?.let { list -> search.submit(list)?.let(showHit) }
                    },
                    onStep = { delta -> search.step(delta)?.let(showHit) },
                    onClose = { keys.toggleFind() },
                )
            }
        }

        // Stacked from the top of this column down: status chip, translation chips, unplaced ink,
        // read-aloud bar, selection bar, then page chrome at the very bottom.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Bottom,
        ) {
            if (statusLine.value.isNotEmpty()) {
                StatusChip(Modifier.padding(4.dp)) { Text(statusLine.value, Modifier.padding(horizontal = 10.dp, vertical = 4.dp)) }
            }
            translation?.let { ReadingTranslationChips(it, translationThermalPause) }
            UnplacedInkChip(ink) { page -> controller.openFigureInPdf(page, controller.readingSplitOffered) }
            if (readAloud.isActive) ReadAloudBar(readAloud, Modifier.padding(8.dp))
            // The selection bar shows only for a non-empty range, matching the check themeCapture
            // makes.
            val selected = selection.selection?.takeUnless { it.isEmpty }
            if (selected != null) {
                ReadingSelection(
                    controller = controller,
                    selection = selection,
                    column = column,
                    keys = keys,
                    markSelection = markSelection,
                    onSendToThemes = { themeCapture()?.let(onReadingSelection); selection.clear() },
                )
            }
            if (items != null) {
                // The page chrome needs loaded items; its jump helper is remembered per navigator
                // so it keeps its identity across recompositions.
                ReadingPageChrome(
                    items = items,
                    listState = listState,
                    scale = textScale.scale,
                    chromeVisible = fold == ChromeFold.NONE,
                    sourcePage = controller.readingSourcePage,
                    annotations = controller.annotations.highlights,
                    inkBuckets = ink.buckets,
                    onJump = remember(navigator) { ReadingJump(navigator) },
                    modifier = Modifier,
                    pageLineShown = !AppPrefs.readingCleanScreen,
                )
            }
        }
    }

    // Drawn outside the Box, after the column and its chrome. Bookmark jumps tint their landing
    // row like links do, and dialog messages reuse the timed status line.
    ReadingDialogHost(
        dialogs = dialogs,
        controller = controller,
        items = { column.items.orEmpty() },
        onOpenInPdf = { page -> controller.openFigureInPdf(page, controller.readingSplitOffered) },
        opensPdfBeside = controller.readingSplitOffered,
        onBookmarkJump = { bookmark -> show(ReadingScrollTarget.Block(bookmark.blockId), tint = true) },
        onStatus = { statusLine.value = it },
        onSendMarkup = onReadingMarkup,
    )
}

/**
 * The selection bar for the column's [selection]: marks, the copy verbs and the themes, with the
 * guide noting the selected words while it shows.
 */
@Composable
private fun ReadingSelection(
    controller: ReaderController,
    selection: ReadingColumnSelectionState,
    column: ReadingColumnState,
    keys: ReadingScreenKeyTarget,
    markSelection: (String) -> Boolean,
    onSendToThemes: () -> Unit,
) {
    val context = LocalContext.current
    // Returns before drawing anything when there is no selection; the caller has already ruled out
    // an empty one.
    val range = selection.selection ?: return
    val text = selection.model.pasteboardText(range.start, range.end)
    // The guide hears the selected text again whenever the text changes. The disposable is keyed
    // on the guide alone, so it stays registered while the bar shows.
    val guide = controller.readingGuide
    if (guide != null) {
        LaunchedEffect(guide, text) { guide.noteSelection(text) }
        DisposableEffect(guide) { ReadingSelectionBarDisposable(guide) }
    }
    // Markups the selection covers can be deleted from here.
    val covered = readingOverlappingMarkupIds(selection.spans, column.itemsById, column.sources, controller.annotations.highlights)
    // Plain copy clears the selection; the copy-with-page and copy-with-citation variants go
    // through the key target's handlers. Delete is offered only when the selection overlaps stored
    // markups, and it removes each one before clearing.
    ReadingSelectionBar(
        onMark = { kind -> markSelection(kind) },
        onCopy = {
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Bradania", text))
            selection.clear()
        },
        onCopyWithPage = { keys.copyWithPage() },
        onCopyWithCitation = { keys.copyWithCitation() },
        onSendToThemes = onSendToThemes,
        onDeleteMarkups = if (covered.isEmpty()) null else ({
            covered.forEach { controller.deleteAnnotation(it, fromReadingMode = true) }
            selection.clear()
        }),
        onCancel = { selection.clear() },
    )
}

/**
 * Reading-mode translation for [translation]: the column's visible rows pump the session, the
 * device's heat is followed while it runs, the own key's approval is asked when the session holds
 * the paper for it, and the paper is reported opened while it runs and closed on leaving.
 * Returns the menu's switch, settings and redo.
 */
@Composable
private fun rememberReadingTranslation(
    translation: ReaderTranslation,
    fileId: String,
    listState: androidx.compose.foundation.lazy.LazyListState,
    items: List<ReadingItem>?,
    thermalPause: Boolean,
): ReadingTranslationMenu {
    val context = LocalContext.current
    val state = translation.state
    val session = translation.session
    // Keyed on the translation and the file, so switching papers disposes the effect for the old
    // paper and starts one for the new.
    DisposableEffect(translation, fileId) { TranslationCloseEffect(state, context, fileId, session) }
    if (state.enabled) {
        // The thermal effect sits inside the enabled check, so switching translation off removes
        // it from composition and disposes it.
        DisposableEffect(context) {
            TranslationThermal.start(context)
            TranslationThermalEffect(context)
        }
    }
    // While on, the session is bound to the paper's copy and the paper reported opened, as the
    // page's pass does, so a share's units and glossary are taken up.
    LaunchedEffect(state.enabled, fileId) {
        // Nothing happens while off or when the file has no share identity. An empty content hash
        // skips binding, but the paper is still reported opened.
        if (!state.enabled) return@LaunchedEffect
        val identity = TranslationShareSync.identity(context, fileId) ?: return@LaunchedEffect
        val shareHash = TranslationShareSync.contentSha1(context, identity)
        if (shareHash.isNotEmpty()) session.bind(shareHash, TranslationModelStore.activeModel().id, identity.attachmentKey)
        TranslationShareSync.paperOpened(context, identity, state, session, fileId, this)
    }
    LaunchedEffect(state.enabled, thermalPause) {
        // paused is written on every change of either key. The pump runs only while on and not
        // paused, using the items current when the key changed; items is not a key here.
        session.paused = thermalPause
        if (state.enabled && !thermalPause) session.pump(fileId, ReadingTranslationSession.overview(items.orEmpty()))
    }
    LaunchedEffect(state.enabled, items) {
        if (!state.enabled) return@LaunchedEffect
        // Emits the visible string keys with the first visible index. Non-string keys are dropped,
        // and distinctUntilChanged skips scrolls that change neither.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } to listState.firstVisibleItemIndex
        }.distinctUntilChanged().collect(ReadingVisibleCollector(session, state, fileId, items))
    }
    var settingsOpen by remember { mutableStateOf(false) }
    // The dialog closes by clearing its own flag, so settings opened from the menu and from the
    // SETUP branch share one dialog.
    if (settingsOpen) {
        TranslationSettingsDialog(paper = translation.controller.paper, onDismiss = {
            settingsOpen = false
            // A switch turned on before the setup was done comes on once translation can run.
            if (AppPrefs.readingTranslationOn && ReadingTranslationGate.missing(context) == null) state.enabled = true
        })
    }
    // The session sends nothing to the reader's own key until the paper is allowed; Allow pumps
    // again with the column's own overview.
    session.ownKeyApproval?.let { approval ->
        OwnKeyApprovalDialog(
            approval = approval,
            onAllow = { session.approveOwnKey(fileId, ReadingTranslationSession.overview(items.orEmpty())) },
            onDecline = session::declineOwnKey,
        )
    }
    // SETUP stores the wish to translate and opens settings; closing them turns translation on
    // once the gate reports nothing missing. PURCHASE leaves the state unchanged here.
    return ReadingTranslationMenu(
        shownOn = state.enabled,
        onToggle = {
            when (ReadingTranslationGate.toggle(context, state.enabled, translation.controller.paper)) {
                ReadingTranslationGate.Toggle.ON -> state.enabled = true
                ReadingTranslationGate.Toggle.OFF -> state.enabled = false
                ReadingTranslationGate.Toggle.SETUP -> {
                    AppPrefs.updateReadingTranslationOn(true)
                    settingsOpen = true
                }
                ReadingTranslationGate.Toggle.PURCHASE -> Unit
            }
        },
        onOpenSettings = { settingsOpen = true },
        onRedo = { session.redo(fileId, ReadingTranslationSession.overview(items.orEmpty())) },
    )
}

/** The translation chips: held by heat or by the paper's language, its progress, or done. */
@Composable
private fun ReadingTranslationChips(translation: ReaderTranslation, thermalPause: Boolean) {
    // Draws nothing while translation is off.
    val state = translation.state
    if (!state.enabled) return
    val session = translation.session
    val hold = session.sourceHold()
    val total = state.units.size
    val done = state.units.count(state::isSettled)
    // The first true case wins: heat, then a language hold, then progress, then done. With 7 of 12
    // units settled the progress chip shows 7 of 12. With all 12 settled the done chip shows. With
    // no units at all, no chip shows.
    when {
        thermalPause -> ReadingTranslationThermalChip()
        hold != null -> ReadingTranslationSourceHoldChip(hold, session.sourceLanguage(), session.target.code)
        done < total -> ReadingTranslationProgressChip(paused = false, done = done, total = total, onToggle = { state.enabled = false })
        total > 0 -> ReadingTranslationCompleteChip()
    }
}

/**
 * Handwriting the column could not place: a chip naming it, whose menu lists each note with its
 * page; a tap opens that page in the PDF ([onOpenPage], zero-based).
 */
@Composable
private fun UnplacedInkChip(ink: ReadingInkController, onOpenPage: (Int) -> Unit) {
    // The chip disappears once every note has been placed.
    val notes = ink.unplacedNotes
    if (notes.isEmpty()) return
    val context = LocalContext.current
    // Labels are built once per context and reused for every note in the menu.
    val labels = remember(context) { UnplacedInkLabels(context) }
    Box {
        var open by remember { mutableStateOf(false) }
        TextButton(onClick = { open = true }) { Text(labels.title) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // A note without a PDF page index is listed but disabled. Its text joins whichever of
            // the page and place labels exist with " · ", so a note with both gives two parts.
            notes.forEach { note ->
                val page = ReadingUnplacedInk.pdfPageIndex(note)
                DropdownMenuItem(
                    text = {
                        Text(listOfNotNull(ReadingUnplacedInk.pageLabel(note, labels), ReadingUnplacedInk.placeLabel(note, labels)).joinToString(" · "))
                    },
                    enabled = page != null,
                    onClick = { open = false; page?.let(onOpenPage) },
                )
            }
        }
    }
}
