/*
 * Composes the library screen as a small state machine. LibraryScreen picks between the sign-in
 * page, the signed-out offer and an account's library, based on a local sign-in request and
 * AccountStore.activeId. LibraryContent remembers a LibraryModel inside a key block for the
 * account, starts its load, and ties the key front, repair-first hook, resume check and
 * query-settle timer to effects. Every open goes through openPdf, which closes the descriptor and
 * hands an OpenPaper to the caller. Status-line fixes go through applyFix, which starts pickers,
 * settings, WebDAV setup or a retry. The dialogs after the layout are driven by nullable model
 * fields that are cleared when answered.
 */
package com.bradania.zotero.library

import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.bradania.zotero.R
import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.keys.KeyFront
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.NextOpenRequest
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.OpenOrigin
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReadingModeOpenRequest
import com.bradania.zotero.reader.isCompactReaderWidth
import com.bradania.zotero.settings.WebDavQuickSetup
import com.bradania.zotero.settings.rememberWebDavQuickSetup
import com.bradania.zotero.zotero.AccountSession
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSignInPages
import com.bradania.zotero.zotero.ZoteroSignInScreen
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the search field stays still before its query counts as settled. */
private const val QUERY_SETTLE_MILLIS = 1_000L

/** The annotation mode the library's own opens ask for: the reader's default. */
private const val DEFAULT_OPEN_MODE = 0

/**
 * The library: while signed out, the offer to sign in or try the sample; the sign-in itself; and
 * once an account is active, its papers with the sidebar, search, menus, banners and dialogs.
 *
 * @param onOpenPaper opens a fetched paper in the reader, with where the open came from.
 * @param onOpenSample opens the sample paper, arming [NextOpenRequest] for it when one is given.
 * @param onClose leaves the library (Back with nothing left to close here).
 * @param onOpenPaperRight opens a paper in the reader's right pane; null leaves the entry out.
 * @param action a request from elsewhere (settings, the home screen), taken once; [onActionTaken]
 *   is called when it was.
 */
@Composable
fun LibraryScreen(
    onOpenPaper: (OpenPaper, Analytics.OpenVia) -> Unit,
    onOpenSample: (NextOpenRequest?) -> Unit,
    onClose: () -> Unit,
    onOpenPaperRight: ((OpenPaper) -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
    onOpenThemes: (() -> Unit)? = null,
    onResume: (() -> Unit)? = null,
    onSearchAcross: (() -> Unit)? = null,
    action: LibraryAction? = null,
    onActionTaken: () -> Unit = {},
) {
    // Non-null means the sign-in page should show, carrying where the request came from. It uses
    // plain remember, so the request is gone once this screen leaves composition.
    var signIn by remember { mutableStateOf<Analytics.SignInOrigin?>(null) }
    // Records that the last sign-in was left without signing in, so the signed-out page can point
    // at the sample instead.
    var signInCancelled by remember { mutableStateOf(false) }
    // Library keys go to this screen while it is shown.
    DisposableEffect(Unit) {
        // The previous front is captured so disposal restores whatever held the keys before,
        // rather than a fixed value.
        val before = KeyDispatcher.shared.front
        KeyDispatcher.shared.front = KeyFront.LIBRARY
        onDispose { KeyDispatcher.shared.front = before }
    }
    // A sign-in request is taken here; the others need the library of an account.
    LaunchedEffect(action) {
        // Only SignIn is taken here, and onActionTaken runs only for it; every other action is
        // handed down to LibraryContent, which reports its own.
        if (action is LibraryAction.SignIn) {
            signIn = action.origin
            onActionTaken()
        }
    }
    val accountId = AccountStore.activeId
    signIn?.let { origin ->
        SignIn(origin, onDone = { signIn = null; signInCancelled = it })
        // Returning early keeps the library from composing while the page is up; onDone clears the
        // request and records whether it was cancelled.
        return
    }
    if (accountId == null) {
        // With no account there is nothing else to close, so Back leaves the library directly.
        BackHandler(onBack = onClose)
        // A sign-in begun here counts as the SIDEBAR origin, and the sample opens with no armed
        // request.
        SignedOut(signInCancelled, onSignIn = { signIn = Analytics.SignInOrigin.SIDEBAR }, onOpenSample = { onOpenSample(null) })
        return
    }
    // A new account gets a new model; the old one's results are dropped by its owner check.
    key(accountId) {
        // The SignIn action is filtered out because LibraryScreen already took it, so
        // LibraryContent never receives it.
        LibraryContent(
            accountId, onOpenPaper, onOpenSample, onClose, onOpenPaperRight, onOpenSettings,
            onOpenThemes, onResume, onSearchAcross, action.takeIf { it !is LibraryAction.SignIn }, onActionTaken,
        )
    }
}

/** The sign-in page; [onDone] gets whether it was left without signing in. */
@Composable
private fun SignIn(origin: Analytics.SignInOrigin, onDone: (cancelled: Boolean) -> Unit) {
    // The application context, not the activity's, is what AccountSession receives after a
    // sign-in.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // While the page is up, hints keep off the screen.
    DisposableEffect(Unit) {
        HintCenter.signInPageUp = true
        SignInPageDisposable()
    }
    // On success, the credentials are upserted before bindStores, so the binding follows the
    // account just stored. Then onDone(false) returns to the library. A cancel ignores its three
    // arguments and reports cancelled.
    ZoteroSignInScreen(
        origin = origin,
        onSignedIn = { credentials, flowMillis, via ->
            AccountStore.upsert(credentials)
            Analytics.authSignedIn(origin, flowMillis, via)
            // The per-account stores follow the account that just became active.
            AccountSession(context, scope).bindStores()
            onDone(false)
        },
        onCancel = { _, _, _ -> onDone(true) },
    )
}

/** Signed out: what signing in gives, the sign-in, a new account, or the sample. */
@Composable
private fun SignedOut(cancelled: Boolean, onSignIn: () -> Unit, onOpenSample: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The page fills the screen with the background color, and the column centers its contents
    // vertically and horizontally on it.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.library_title), style = MaterialTheme.typography.headlineSmall)
            // Capped at 420dp so the centered blurb keeps a readable line length on wide windows.
            Text(
                editionStringResource(R.string.library_signed_out_blurb),
                modifier = Modifier.widthIn(max = 420.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Shown only after a sign-in was left unfinished, offering the sample as the
            // alternative.
            if (cancelled) {
                Text(
                    stringResource(R.string.library_sign_in_cancelled_sample),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(onClick = onSignIn, content = `ComposableSingletons$LibraryScreenKt`.librarySignInLabel)
            // Opening the register page is wrapped in runCatching, so a device with no handler for
            // the link does not crash the screen.
            TextButton(
                onClick = { runCatching { uriHandler.openUri(ZoteroSignInPages.REGISTER_URL) } },
                content = `ComposableSingletons$LibraryScreenKt`.libraryCreateZoteroAccountLabel,
            )
            OutlinedButton(onClick = onOpenSample, content = `ComposableSingletons$LibraryScreenKt`.librarySampleOpenLabel)
        }
    }
}

/** The library of [accountId]. */
@Suppress("LongParameterList")
@Composable
private fun LibraryContent(
    accountId: String,
    onOpenPaper: (OpenPaper, Analytics.OpenVia) -> Unit,
    onOpenSample: (NextOpenRequest?) -> Unit,
    onClose: () -> Unit,
    onOpenPaperRight: ((OpenPaper) -> Unit)?,
    onOpenSettings: (() -> Unit)?,
    onOpenThemes: (() -> Unit)?,
    onResume: (() -> Unit)?,
    onSearchAcross: (() -> Unit)?,
    action: LibraryAction?,
    onActionTaken: () -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Remembered without keys; a different account's model comes only from LibraryScreen's
    // key(accountId) block, which discards this composition and its state.
    val model = remember { LibraryModel(ZoteroClient(appContext, accountId), appContext, scope) }
    // Compact windows show either the sidebar or the list, never both; wide windows show them side
    // by side.
    val compact = isCompactReaderWidth()
    // Starts open on wide windows and closed on compact ones. Because it is remembered, a later
    // width change does not reset it.
    var sidebarShown by remember { mutableStateOf(!compact) }

    // Keyed on the model, so a new account's model starts its own load.
    LaunchedEffect(model) { model.load() }
    // Back on screen: a quiet check whether the library moved meanwhile.
    LifecycleResumeEffect(model) {
        // Runs on every resume, including the first; PauseDisposable(this) supplies what runs on
        // pause or disposal.
        model.checkForLibraryChanges()
        PauseDisposable(this)
    }
    // The repair-first question asks the library whether it holds a paper.
    DisposableEffect(model) {
        // The lambda reads model.documents when called, so it answers against the current list,
        // not a snapshot taken here.
        OpenRepairFirst.libraryHas = { id -> model.documents.any { it.id == id } }
        LibraryRepairDisposable()
    }
    DisposableEffect(model) { DocumentListDisposable(model) }
    // Each change of the query cancels the running wait and starts a new one, so noteQuerySettled
    // runs only after a full second without edits. For example, edits at 0 ms and 400 ms settle at
    // 1 400 ms.
    LaunchedEffect(model.query) {
        delay(QUERY_SETTLE_MILLIS)
        model.noteQuerySettled()
    }

    // Every open from the library ends here: the fetched file goes to the reader as a paper.
    val openPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit = remember(onOpenPaper) {
        { descriptor, file, sync, _, meta ->
            // The reader opens the file itself.
            runCatching { descriptor.close() }
            // The Int mode argument is not used here; the via value is whatever OpenOrigin.take
            // returns for LIBRARY.
            onOpenPaper(paperOf(file, sync, meta), OpenOrigin.take(Analytics.OpenVia.LIBRARY))
        }
    }
    // Null whenever the caller gave no onOpenPaperRight, which is how DocumentList leaves the
    // right-pane entry out. It is rebuilt only when that callback changes.
    val openPdfRight: ((ParcelFileDescriptor, File, ZoteroSyncContext, PaperMeta) -> Unit)? =
        remember(onOpenPaperRight) {
            onOpenPaperRight?.let { right ->
                { descriptor, file, sync, meta ->
                    runCatching { descriptor.close() }
                    // Unlike openPdf, no via value is passed for right-pane opens.
                    right(paperOf(file, sync, meta))
                }
            }
        }
    // Opens [doc] with a one-shot request armed for its file, so the reader takes it on opening.
    val openArmed: (ZoteroClient.RemoteDocument, (String) -> Unit) -> Unit = { doc, arm ->
        model.transfer.open(doc) { descriptor, file, sync ->
            arm(file.absolutePath)
            // arm runs with the file's path before openPdf, so the request is in place by the time
            // the reader receives the paper.
            openPdf(descriptor, file, sync, DEFAULT_OPEN_MODE, PaperMeta(doc))
        }
    }

    val webDavSetup = rememberWebDavQuickSetup()
    // A null uri means the picker was dismissed, which cancels the relocation instead of leaving
    // it pending.
    val relocateFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.transfer.relocated(uri) else model.transfer.cancelRelocate()
    }
    // Dismissing either this folder picker or the file picker below cancels the fix that beginFix
    // started.
    val chooseBase = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) model.transfer.baseChosen(uri) else model.transfer.cancelFix()
    }
    val locateFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.transfer.fileLocated(uri) else model.transfer.cancelFix()
    }
    val importArchive = rememberArchiveImportLauncher(model)
    // A status line's fix: a picker, the settings, the WebDAV setup or a retry.
    val applyFix: (FileSyncFix, StatusLine) -> Unit = { fix, line ->
        when (fix) {
            // beginFix records the status line before the picker launches, so the result arriving
            // in chooseBase or locateFile completes that line's fix.
            FileSyncFix.CHOOSE_FOLDER -> {
                model.transfer.beginFix(line)
                chooseBase.launch(null)
            }
            FileSyncFix.LOCATE -> {
                model.transfer.beginFix(line)
                // The picker offers only PDF files.
                locateFile.launch(arrayOf("application/pdf"))
            }
            FileSyncFix.OPEN_SETTINGS -> onOpenSettings?.invoke()
            // Launched in the composition's coroutine scope, so the setup and retry are cancelled
            // if the library leaves composition.
            FileSyncFix.SET_UP_WEBDAV -> scope.launch { runLibraryStatusRetry(webDavSetup, model, line) }
            // A line's retry is optional. It is called with null, and nothing happens when the
            // line has none.
            FileSyncFix.RETRY -> line.retry?.invoke(null)
        }
    }

    // Keyed on action, so each new request runs once. SignIn and null return without calling
    // onActionTaken; every other action reports itself taken after running.
    LaunchedEffect(action) {
        when (action) {
            LibraryAction.ImportArchive -> importArchive()
            // Export only raises the flag; ArchiveDialogs, composed after the layout, shows the
            // dialog.
            LibraryAction.ExportArchive -> model.archive.exportOpen = true
            LibraryAction.AcrossPapers -> onSearchAcross?.invoke()
            is LibraryAction.SignIn, null -> return@LaunchedEffect
        }
        onActionTaken()
    }

    // Registered before the sidebar's handler, which therefore takes precedence while it is
    // enabled; this one handles Back otherwise.
    BackHandler(onBack = onClose)
    // On a narrow window the sidebar stands in for the list; Back returns to the list.
    BackHandler(enabled = compact && sidebarShown) { sidebarShown = false }

    Row(Modifier.fillMaxSize()) {
        // On compact windows the sidebar fills the screen and picking an entry returns to the
        // list. On wide ones it is a fixed 280dp column beside the list.
        if (sidebarShown) {
            LibrarySidebar(
                model,
                onOpenSettings,
                if (compact) Modifier.fillMaxSize() else Modifier.width(280.dp),
                onEntryPicked = { if (compact) sidebarShown = false },
            )
        }
        // On wide windows the list always shows; on compact ones only while the sidebar is hidden.
        if (!compact || !sidebarShown) {
            Scaffold(
                modifier = Modifier.weight(1f),
                topBar = {
                    LibraryTopBar(model, compact, onToggleSidebar = { sidebarShown = !sidebarShown }, onOpenThemes, onResume, onSearchAcross)
                },
                bottomBar = { if (model.selectionMode) SelectionBottomBar(model) },
            ) { padding ->
                Column(Modifier.padding(padding).padding(horizontal = 12.dp)) {
                    SyncLine(model)
                    // The strip appears only while the model has a status line, and its buttons go
                    // through applyFix.
                    model.statusLine?.let { StatusStrip(it, applyFix) }
                    // The trailing lambda is the WebDAV banner's action: the tap is recorded
                    // before setup starts for this account's user.
                    LibraryBanners(model, openArmed, onOpenSample) {
                        WebDavLibraryNotice.tapped()
                        scope.launch { webDavSetup.run(model.client.userId, WebDavQuickSetup.Reason.LIBRARY) }
                    }
                    DocumentList(model, openPdfRight, openPdf, relocateFile, compact)
                }
            }
        }
    }

    ArchiveDialogs(model)
    // Picking a folder adds the documents, then clears the picker; dismissing clears it without
    // adding anything.
    model.organize.collectionPickerFor?.let { docs ->
        AddToCollectionDialog(
            model,
            onPick = { folder ->
                model.organize.addToCollection(docs, folder)
                model.organize.collectionPickerFor = null
            },
            onDismiss = { model.organize.collectionPickerFor = null },
        )
    }
    // onOpened builds the open callback from given metadata, so the file opens with the details
    // the dialog submitted or with the existing paper's.
    model.pdfAdd.pending?.let { pending ->
        val onOpened: (PaperMeta) -> (ParcelFileDescriptor, File, ZoteroSyncContext) -> Unit = { meta ->
            { descriptor, file, sync -> openPdf(descriptor, file, sync, DEFAULT_OPEN_MODE, meta) }
        }
        // The open-existing choice is passed only when the pending PDF repeats a paper already in
        // the library.
        AddPdfQuestion(
            pending,
            onAdd = { title, authors, year -> model.pdfAdd.confirm(title, authors, year, onOpened(PaperMeta(title, authors, year))) },
            onOpenExisting = pending.duplicateOf?.let { existing ->
                { model.pdfAdd.openDuplicateInstead(onOpened(PaperMeta(existing))) }
            },
            onDiscard = { model.pdfAdd.cancel() },
        )
    }
    // whereabouts is cleared first, so the sheet closes whatever the answer is. Answers other than
    // a Fix only restore the line.
    model.transfer.whereabouts?.let { asked ->
        PdfWhereaboutsSheet(asked.request, canOpenLocal = false) { choice ->
            model.transfer.whereabouts = null
            // The strip the sheet stood in for comes back, and a picked fix is applied to it.
            model.statusLine = asked.line
            (asked.request.answer(choice) as? PdfWhereaboutsRequest.Answer.Fix)?.let { applyFix(it.fix, asked.line) }
        }
    }
}

/** The paper a fetched library file opens as. */
private fun paperOf(file: File, sync: ZoteroSyncContext, meta: PaperMeta) = OpenPaper(
    file = file,
    documentId = sync.documentId,
    filehash = sync.filehash,
    title = meta.title,
    authors = meta.authors,
    year = meta.year,
    doi = meta.doi,
)

/** The list's bar: the way to the sidebar, the search, and the menus; while selecting, Done. */
@Composable
private fun LibraryTopBar(
    model: LibraryModel,
    compact: Boolean,
    onToggleSidebar: () -> Unit,
    onOpenThemes: (() -> Unit)?,
    onResume: (() -> Unit)?,
    onSearchAcross: (() -> Unit)?,
) {
    // While selecting, the bar holds only the count and Done; the early return skips the sidebar
    // button, the search and the menus.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (model.selectionMode) {
            Text(
                "${stringResource(R.string.library_selected_count)}: ${model.selectedIds.size}",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = { model.clearSelection() }, content = `ComposableSingletons$LibraryScreenKt`.librarySelectionDoneLabel)
            return@Row
        }
        // On compact windows the button leads back to the sidebar, which replaces the list; on
        // wide ones it shows or hides the side column.
        IconButton(
            onClick = onToggleSidebar,
            content = if (compact) {
                `ComposableSingletons$LibraryScreenKt`.libraryBackToSidebarIcon
            } else {
                `ComposableSingletons$LibraryScreenKt`.librarySidebarToggleIcon
            },
        )
        // Each edit writes model.query, which restarts the settle timer in LibraryContent.
        OutlinedTextField(
            value = model.query,
            onValueChange = { model.query = it },
            modifier = Modifier.weight(1f),
            leadingIcon = `ComposableSingletons$LibraryScreenKt`.searchIcon,
            placeholder = `ComposableSingletons$LibraryScreenKt`.librarySearchHintText,
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
        )
        // Back to the papers still open in the reader.
        if (onResume != null && OpenDocumentsSession.papers.isNotEmpty()) {
            // Shown only when the caller can resume and the reader session still holds papers.
            IconButton(onClick = onResume, content = `ComposableSingletons$LibraryScreenKt`.libraryResumeIcon)
        }
        if (onSearchAcross != null) {
            IconButton(onClick = onSearchAcross, content = `ComposableSingletons$LibraryScreenKt`.xsearchTitleIcon)
        }
        SortMenu(model)
        OverflowMenu(model, onOpenThemes)
    }
}

/** The running refresh's phase, with the count received so far. */
@Composable
private fun SyncLine(model: LibraryModel) {
    // Nothing is drawn while no refresh runs.
    val progress = model.syncProgress ?: return
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The phase text and the optional detail are joined with a middle dot; with no detail only
        // the phase shows. For example, phase "Fetching" and detail "120" give "Fetching · 120".
        Text(
            listOfNotNull(stringResource(progress.phase), progress.detail).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Indeterminate: the bar shows that work is running, not how far it has got.
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
    }
}

/** The status line, with the fixes it offers. */
@Composable
private fun StatusStrip(line: StatusLine, onFix: (FileSyncFix, StatusLine) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(line.text, style = MaterialTheme.typography.bodySmall)
        Row {
            // Up to two fix buttons, the primary and then the extra one, each handed back together
            // with this line.
            listOfNotNull(line.fix, line.alsoFix).forEach { fix ->
                TextButton(onClick = { onFix(fix, line) }) { Text(stringResource(fix.label)) }
            }
        }
    }
}

/** The cards above the list: first steps, the try card, WebDAV, stranded notes, transfers. */
@Composable
private fun LibraryBanners(
    model: LibraryModel,
    openArmed: (ZoteroClient.RemoteDocument, (String) -> Unit) -> Unit,
    onOpenSample: (NextOpenRequest?) -> Unit,
    onSetUpWebDav: () -> Unit,
) {
    // Reading-mode opens arm ReadingModeOpenRequest::ask for the fetched file, while the sample
    // opens unarmed.
    FirstStepsBanner(
        model,
        onOpenInReadingMode = { doc -> openArmed(doc, ReadingModeOpenRequest::ask) },
        onOpenSample = { onOpenSample(null) },
    )
    // The try card's papers open armed with the card's own request, through the same openArmed
    // path.
    TrialTryCardBanner(
        model,
        onOpenPaper = { doc, request -> openArmed(doc, request::ask) },
        // The sample's file is the caller's, so the request is armed for whatever opens next.
        onOpenSample = { request ->
            request.askNext()
            onOpenSample(request)
        },
    )
    val accountId = AccountStore.activeId
    // WebDavLibraryNotice.shows decides from four inputs: the model's WebDAV facts, its readiness,
    // its dismissal, and the active account.
    if (WebDavLibraryNotice.shows(model.webDavOnlyFacts, accountId, model.webDavReady, model.webDavNoticeDismissed)) {
        // Keyed on the account, so noteShown runs once each time the banner enters composition for
        // an account, not on every recomposition.
        LaunchedEffect(accountId) { accountId?.let(WebDavLibraryNotice::noteShown) }
        Banner(
            R.string.library_webdav_banner_title,
            R.string.library_webdav_banner_detail,
            ComposableSingletonsLibraryBanners.webdavSetUpLabel,
            onSetUpWebDav,
            onClose = model::dismissWebDavNotice,
        )
    }
    // The stranded-notes banner opens the same export dialog as the export action, and it has no
    // close button.
    if (model.archive.stranded != null) {
        Banner(
            R.string.library_stranded_title,
            R.string.library_stranded_detail,
            ComposableSingletonsLibraryBanners.strandedExportLabel,
            onAction = { model.archive.exportOpen = true },
        )
    }
    // The text reads completed / total · title, and the fraction is completed over total. For
    // example, 3 of 10 gives "3 / 10 · …" and 0.3. A total of 0 gives a null fraction, so the bar
    // runs indeterminate instead of dividing by zero.
    model.transfer.bulkProgress?.let { bulk ->
        TransferBanner(
            "${bulk.completed} / ${bulk.total} · ${bulk.currentTitle}",
            bulk.total.takeIf { it > 0 }?.let { bulk.completed.toFloat() / it },
            stringResource(R.string.library_transfer_continues_in_background),
            ComposableSingletonsLibraryBanners.cancelLabel,
            model.transfer::cancelBulkDownload,
        )
    }
    model.pdfAdd.progress?.let { add ->
        TransferBanner(
            stringResource(add.phase),
            add.fraction,
            null,
            ComposableSingletonsLibraryBanners.secondaryCancelLabel,
            model.pdfAdd::cancelUpload,
        )
    }
}

/** One card: a title, a detail line, an action and, where it can be put away, a close button. */
@Composable
private fun Banner(
    title: Int,
    detail: Int,
    actionLabel: @Composable RowScope.() -> Unit,
    onAction: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    // The primary color at 10% alpha tints the card so it stands apart from the list.
    Surface(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
    ) {
        Column(Modifier.padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(title), Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                // The close button appears only when onClose is given, so a banner without it
                // cannot be put away.
                if (onClose != null) IconButton(onClick = onClose, content = ComposableSingletonsLibraryBanners.closeIcon)
            }
            Text(stringResource(detail), Modifier.padding(end = 10.dp), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onAction, content = actionLabel)
        }
    }
}

/** A running transfer: what it is at, how far (when known), and its cancel. */
@Composable
private fun TransferBanner(
    text: String,
    fraction: Float?,
    note: String?,
    cancelLabel: @Composable RowScope.() -> Unit,
    onCancel: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Kept to one line, so a long title is cut rather than pushing the cancel button out
            // of the row.
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
            TextButton(onClick = onCancel, content = cancelLabel)
        }
        // A known fraction draws a determinate bar; null draws an indeterminate one.
        if (fraction != null) {
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** The papers of the current view, or why there are none. */
@Composable
private fun DocumentList(
    model: LibraryModel,
    onOpenPdfRight: ((ParcelFileDescriptor, File, ZoteroSyncContext, PaperMeta) -> Unit)?,
    onOpenPdf: (ParcelFileDescriptor, File, ZoteroSyncContext, Int, PaperMeta) -> Unit,
    relocateFile: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    compact: Boolean,
) {
    val docs = model.visibleDocuments
    // For an empty view, a spinner shows while the model is busy. Otherwise a message is picked in
    // order: no search match, an empty library, and finally an empty filter.
    if (docs.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when {
                model.busy -> CircularProgressIndicator()
                else -> Text(
                    stringResource(
                        when {
                            model.query.isNotBlank() -> R.string.library_empty_search
                            // Trash is excluded, so an empty Trash reads as an empty filter rather
                            // than an empty library.
                            model.documents.isEmpty() && model.view != LibraryView.TRASH -> R.string.library_empty
                            else -> R.string.library_empty_filter
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        return
    }
    // One row renderer is built per composition and shared by every row of the list.
    val item = DocumentListItem(docs, model, onOpenPdfRight, onOpenPdf, relocateFile, compact)
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by document id, so row state follows its paper when the list is reordered
        // or filtered.
        items(docs.size, key = { docs[it].id }) { index -> with(item) { invoke(index) } }
    }
}

/**
 * The question after a PDF was added: its details to keep or edit, the paper it may repeat,
 * and whether to keep it at all.
 */
@Composable
private fun AddPdfQuestion(
    pending: LibraryPdfAdd.Pending,
    onAdd: (title: String, authors: List<String>, year: Int?) -> Unit,
    onOpenExisting: (() -> Unit)?,
    onDiscard: () -> Unit,
) {
    val created = pending.created
    // The three fields are remembered with created.id as key, so a different added item starts
    // from its own details.
    var title by remember(created.id) { mutableStateOf(created.title) }
    // Authors are edited as one semicolon-separated string and split back on confirm, trimmed and
    // with empty parts dropped. For example, "A; ; B " becomes [A, B].
    var authors by remember(created.id) { mutableStateOf(created.authorNames.joinToString("; ")) }
    // An empty string means no year; confirm maps it through toIntOrNull, so a blank field gives
    // null.
    var year by remember(created.id) { mutableStateOf(created.year?.toString().orEmpty()) }
    // The question stays until it is answered.
    AlertDialog(
        onDismissRequest = {},
        title = `ComposableSingletons$LibraryScreenKt`.libraryAddConfirmTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                pending.duplicateOf?.let { existing ->
                    Text(stringResource(R.string.library_add_duplicate), color = MaterialTheme.colorScheme.error)
                    Text(existing.title, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedTextField(title, { title = it }, label = `ComposableSingletons$LibraryScreenKt`.libraryAddFieldTitleText)
                OutlinedTextField(
                    authors,
                    { authors = it },
                    label = `ComposableSingletons$LibraryScreenKt`.libraryAddFieldAuthorsText,
                    supportingText = `ComposableSingletons$LibraryScreenKt`.libraryAddFieldAuthorsHintText,
                )
                // Edits keep digits only, at most four. For example, "19a85x7" becomes "1985".
                OutlinedTextField(
                    year,
                    { year = it.filter(Char::isDigit).take(4) },
                    label = `ComposableSingletons$LibraryScreenKt`.libraryAddFieldYearText,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Text(
                    stringResource(R.string.library_add_discard_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onAdd(title, authors.split(";").map { it.trim() }.filter { it.isNotEmpty() }, year.toIntOrNull()) },
                content = `ComposableSingletons$LibraryScreenKt`.libraryAddConfirmActionLabel,
            )
        },
        dismissButton = {
            Row {
                // Open-existing appears only for a duplicate; Discard is always there.
                onOpenExisting?.let { TextButton(onClick = it, content = `ComposableSingletons$LibraryScreenKt`.libraryAddOpenExistingLabel) }
                TextButton(onClick = onDiscard, content = `ComposableSingletons$LibraryScreenKt`.libraryAddDiscardLabel)
            }
        },
    )
}
