package com.bradania.zotero

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.LocalLibrary
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.bradania.zotero.ai.AndroidPaperCardAuto
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.FirstPaperReadOfferEffect
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.PaywallContext
import com.bradania.zotero.billing.PaywallOverlay
import com.bradania.zotero.billing.ReviewPromptEffect
import com.bradania.zotero.billing.TrialReminder
import com.bradania.zotero.billing.TrialReminderScheduler
import com.bradania.zotero.billing.TrialStartPermissionEffect
import com.bradania.zotero.billing.onForegroundRefresh
import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.course.CourseLibraryScreen
import com.bradania.zotero.course.CoursePaper
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.editionStringResource
import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.handoff.StudentHandoffAndroid
import com.bradania.zotero.handoff.StudentHandoffBanner
import com.bradania.zotero.help.AndroidWhatsNew
import com.bradania.zotero.help.DesktopUnlockedBanner
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.WhatsNewCard
import com.bradania.zotero.help.WhatsNewDialog
import com.bradania.zotero.keys.Chord
import com.bradania.zotero.keys.KeyCatcherView
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.library.LibraryAction
import com.bradania.zotero.library.LibraryScreen
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.onboarding.OnboardingExit
import com.bradania.zotero.onboarding.TermsConsentDialog
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderHost
import com.bradania.zotero.reader.ReaderScreen
import com.bradania.zotero.reader.ReaderWorkspace
import com.bradania.zotero.reader.SamplePaper
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.habit.ReadingHabitBanner
import com.bradania.zotero.reading.habit.ReadingHabitPapers
import com.bradania.zotero.search.LibrarySearchScreen
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.settings.AccountSheet
import com.bradania.zotero.settings.SettingsCategory
import com.bradania.zotero.settings.SettingsScreen
import com.bradania.zotero.similar.SimilarPapers
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.syncContext
import com.bradania.zotero.themes.ThemeHost
import com.bradania.zotero.themes.ThemeReveals
import com.bradania.zotero.themes.ThemeSheet
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.BradaniaTheme
import com.bradania.zotero.update.AppUpdate
import com.bradania.zotero.update.AppUpdateGate
import com.bradania.zotero.zotero.AccountSession
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

private const val HINT_TICK_MILLIS = 500L
private const val KEYS_LOG_TAG = "BradaniaKeys"
private const val REMINDER_PERMISSION_SETTLE_MILLIS = 2000L
private const val WHATS_NEW_SETTLE_MILLIS = 2000L

/** A full-width home tile with an icon, a title and a detail line. */
@Composable
private fun HomeAction(
    icon: ImageVector,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The card takes the click, so the whole tile is one touch target, not only the text.
    ElevatedCard(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the title next to it already carries the
            // meaning for accessibility.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.padding(start = 14.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** True while a blocking surface or a hint is on screen. */
internal fun screenTaken(): Boolean =
    HintCenter.env().blockingUi || HintCenter.showing != null

/**
 * Suspends until the screen has stayed free for [settleMillis] and the user is not busy.
 * Any blocking surface or hint restarts the wait.
 */
internal suspend fun awaitQuietScreen(settleMillis: Long) {
    // Null means the screen is taken or the quiet stretch has not begun, so any blocking surface
    // or hint starts the settle count from zero.
    var quietSince: Long? = null
    while (true) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch the
        // wait.
        val now = SystemClock.elapsedRealtime()
        if (screenTaken()) {
            quietSince = null
        } else if (quietSince == null) {
            quietSince = now
        }
        // A busy user only holds the return. The quiet time keeps counting, so the wait ends at
        // the first tick where the user is free.
        if (quietSince != null && now - quietSince >= settleMillis && !HintCenter.env().userBusy) {
            return
        }
        // Polling at 500 ms means the return comes on a tick. With a 2000 ms settle, the earliest
        // return is the fifth free sample, 2000 ms after the first.
        delay(HINT_TICK_MILLIS)
    }
}

/**
 * The app's one activity: onboarding on the first start, then the home screen with its tiles,
 * and the reader, library and settings panels they open. It handles the intents the app is
 * started with (PDFs, notes and guide links, reminders, a student handoff) and hands keys to the
 * shared [KeyDispatcher].
 */
class MainActivity : ComponentActivity() {
    companion object {
        /** True once this process has reported its cold start. */
        var coldStartReported: Boolean = false
    }

    /** Bumped on each new intent, so the launch handling runs again for it. */
    private val intentTicks = mutableIntStateOf(0)

    /** Account switching and sign-out, bound to this activity's lifetime. */
    lateinit var accountSession: AccountSession
        private set

    /** True when a hardware keyboard is attached. */
    val hasHardwareKeyboard: Boolean
        get() = resources.configuration.keyboard == Configuration.KEYBOARD_QWERTY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App-wide parts that need an activity's start; the Application set up the rest.
        HintCenter.init(this)
        BillingStore.start(this)
        Observability.start(this)
        accountSession = AccountSession(applicationContext, lifecycleScope)
        accountSession.bindStores()
        setContent { BradaniaTheme { AppContent(this, savedInstanceState, intentTicks) } }
        // The catcher sees keys before the IME; it only takes focus while nothing else holds it.
        val catcher = KeyCatcherView(this) { handleKey(it, "catcher") }
        addContentView(catcher, ViewGroup.LayoutParams(1, 1))
        catcher.post { catcher.takeSeatIfFree() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intentTicks.intValue++
    }

    override fun onResume() {
        super.onResume()
        // The trial's clock and the server's answer as before, then the fuller refresh: entitlements,
        // the trial's reminders and notices, and a web checkout's hand-off.
        BillingStore.onForeground()
        lifecycleScope.launch { BillingStore.onForegroundRefresh() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        HintCenter.windowFocused = hasFocus
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        HintCenter.noteTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    /** The trial reminder a notification tap carries, if any. */
    fun incomingTrialReminder(): TrialReminder? =
        TrialReminder.of(intent?.getStringExtra(TrialReminderScheduler.EXTRA_REMINDER))

    /** The reading-guide link the intent views, if any. */
    fun incomingGuideLink(): String? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.takeIf { ReadingGuideLink.target(it) != null }

    /** The notes link (a spot in a paper) the intent views, if any. */
    fun incomingNotesLink(): NotesLink.Place? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.let { NotesLink.place(it) }

    /** True when the activity was relaunched from the recent-apps list with its old intent. */
    fun launchedFromHistory(): Boolean =
        (intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0

    /** The PDF the intent views or shares, copied to [incomingDir]; null when there is none. */
    fun incomingPdf(): File? {
        val incoming = intent ?: return null
        if (incoming.type != "application/pdf") return null
        val uri = when (incoming.action) {
            Intent.ACTION_VIEW -> incoming.data
            Intent.ACTION_SEND -> incoming.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        } ?: return null
        return copyPdf(uri, incomingDir)
    }

    /** Copies the PDF at [uri] into [dir] under its own name; null when it can't be read. */
    internal fun copyPdf(uri: Uri, dir: File): File? = runCatching {
        val name = (uri.lastPathSegment ?: "document").substringAfterLast('/').removeSuffix(".pdf")
        dir.mkdirs()
        val out = File(dir, "$name.pdf")
        contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
        out
    }.getOrNull()

    /** Where a PDF brought in from outside waits until the local-PDF allowance lets it open. */
    internal val incomingDir: File get() = File(cacheDir, "incoming")

    /**
     * Keeps an allowed PDF from [incomingDir] with the app's own papers, in the handoff's inbox, where
     * guide links, themes and the handoff export look for them; any other file stays where it is.
     */
    internal fun keepOwnPaper(file: File): File {
        if (file.parentFile != incomingDir) return file
        val kept = File(File(cacheDir, StudentHandoffAndroid.INBOX).apply { mkdirs() }, file.name)
        // Both folders lie in the cache, so the move is a rename; a failed one leaves the paper
        // where it came in.
        return if (file.renameTo(kept)) kept else file
    }

    /** Offers a key to the shared dispatcher: downs resolve to actions, ups release them. */
    fun handleKey(event: KeyEvent, source: String): Boolean {
        val handled = when (event.action) {
            KeyEvent.ACTION_DOWN -> KeyDispatcher.shared.dispatch(Chord.of(event), repeat = event.repeatCount > 0)
            KeyEvent.ACTION_UP -> KeyDispatcher.shared.release(event.keyCode)
            else -> false
        }
        if (handled) Log.d(KEYS_LOG_TAG, "$source: ${KeyEvent.keyCodeToString(event.keyCode)}")
        return handled
    }

    /** Builds a reader for [paper] at [page] (-1: its saved page); null when the file won't open. */
    internal fun newController(paper: OpenPaper, page: Int = -1, mirror: Boolean = false): ReaderController? {
        val descriptor = runCatching {
            ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
        }.getOrNull() ?: return null
        // A library paper syncs through the active account's catalog record of its file.
        val syncContext = AccountStore.activeId?.let {
            SyncCatalog(applicationContext).entry(paper.fileId)?.syncContext(ZoteroClient(applicationContext))
        }
        return ReaderController(descriptor, paper.file, syncContext, page, paper, applicationContext, mirror)
    }

    /** Opens the sample paper; false when it couldn't be opened. */
    suspend fun openSample(
        scope: BoxScope,
        compactWindow: State<Boolean>,
        reader: MutableState<ReaderWorkspace?>,
        @Suppress("UNUSED_PARAMETER") asked: Boolean = true,
    ): Boolean {
        val paper = withContext(Dispatchers.IO) { loadSamplePaper(this@MainActivity) } ?: return false
        openPaper(scope, this, compactWindow, reader, paper, via = Analytics.OpenVia.SAMPLE)
        return reader.value != null
    }

    /** Opens a course's paper in the reader. */
    suspend fun openCoursePaper(
        scope: BoxScope,
        compactWindow: State<Boolean>,
        reader: MutableState<ReaderWorkspace?>,
        paper: CoursePaper,
    ) {
        val open = withContext(Dispatchers.IO) { resolveCoursePaper(this@MainActivity, paper) } ?: return
        openPaper(scope, this, compactWindow, reader, open, via = Analytics.OpenVia.LIBRARY)
    }
}

/**
 * Opens [paper] in the reader at [page] (-1: its saved page): builds its controller and a
 * workspace around it, puts it on the shelf, brings back the session's split and closes the
 * reader that was open before.
 */
internal suspend fun openPaper(
    scope: BoxScope,
    activity: MainActivity,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
    paper: OpenPaper,
    via: Analytics.OpenVia,
    page: Int = -1,
) {
    val controller = withContext(Dispatchers.IO) { activity.newController(paper, page) } ?: return
    val workspace = ReaderWorkspace(
        controller,
        openSecondary = { second, mirror, page -> activity.newController(second, page, mirror) },
        initialCompactWidth = compactWindow.value,
    )
    workspace.openedVia = via
    OpenDocumentsSession.open(paper)
    workspace.restoreSplit()
    reader.value?.closeReader()
    reader.value = workspace
}

/**
 * Opens the spot a notes link names through the note-source open, showing a problem line when
 * the paper can't be found or fetched.
 */
internal suspend fun openNotesLink(
    reader: MutableState<ReaderWorkspace?>,
    activity: MainActivity,
    notesLinkProblem: MutableState<String?>,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    link: NotesLink.Place,
) {
    val source = NoteSource(
        documentId = link.documentId,
        page = link.page,
        fileId = link.fileId,
        groupId = link.groupId,
        extra = link.remoteAnnotationId?.let { mapOf(NoteSource.MANN to it) } ?: emptyMap(),
    )
    val via = when {
        link.fromWidget -> Analytics.OpenVia.WIDGET
        link.fromReminder -> Analytics.OpenVia.REMINDER
        else -> Analytics.OpenVia.NOTES_LINK
    }
    openSource(activity, source, source.toTarget(null), via, { message ->
        notesLinkProblem.value = message ?: activity.getString(R.string.themes_source_missing)
    }, scope, compactWindow, reader)
}

/** The activity's whole screen: onboarding, then home, and the panels over it. */
@Composable
private fun AppContent(activity: MainActivity, savedInstanceState: Bundle?, intentTicks: State<Int>) {
    val reader = remember { mutableStateOf<ReaderWorkspace?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }
    val showLibrary = remember { mutableStateOf(false) }
    val notesLinkProblem = remember { mutableStateOf<String?>(null) }
    val settingsCategory = remember { mutableStateOf<SettingsCategory?>(null) }
    val whatsNewThisLaunch = remember { mutableStateOf(false) }
    val whatsNewCards = remember { mutableStateOf<List<WhatsNewCard>>(emptyList()) }
    val selfTest = remember { mutableStateOf<String?>(null) }
    val libraryAction = remember { mutableStateOf<LibraryAction?>(null) }
    val showSearch = remember { mutableStateOf(false) }
    val showThemes = remember { mutableStateOf(false) }
    // A client reads the account active when it is built: a switch gets a new one.
    val client = remember(AccountStore.activeId) { ZoteroClient(activity) }
    val onLibraryAction: (LibraryAction) -> Unit = { action ->
        showSettings.value = false
        showAccount.value = false
        libraryAction.value = action
        showLibrary.value = true
    }
    val configuration = LocalConfiguration.current
    val compactWindow = remember(configuration.screenWidthDp) { mutableStateOf(configuration.screenWidthDp < 600) }
    val reminderPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val coroutines = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { activity.handlePreKey(it) },
    ) {
        val box = this
        val pickPdf = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri ?: return@rememberLauncherForActivityResult
            coroutines.launch {
                val file = withContext(Dispatchers.IO) { activity.copyPdf(uri, activity.incomingDir) }
                    ?: return@launch
                // The course library offers the picker too: the paper shows in its place.
                showLibrary.value = false
                openDocumentIfAllowed(activity, file, box, compactWindow, reader)
            }
        }
        LaunchedEffect(Unit) { reportColdStart(savedInstanceState) }
        LaunchedEffect(Unit) { tickHintsForever() }
        // Hints wait for the onboarding and keep away while the terms, a dialog, a sheet or the
        // paywall is up.
        val hintsBlocked = !AppPrefs.onboardingDone || !AppPrefs.termsAccepted || showAccount.value ||
            showThemes.value || whatsNewCards.value.isNotEmpty() || notesLinkProblem.value != null ||
            Paywall.context != null
        SideEffect {
            HintCenter.onboardingDone = AppPrefs.onboardingDone
            HintCenter.blockingUi = hintsBlocked
        }
        LaunchedEffect(Unit) { activity.runWhatsNewLaunch(whatsNewThisLaunch, whatsNewCards) }
        LaunchedEffect(Unit) { requestTrialReminderPermission(activity, reminderPermission, whatsNewThisLaunch) }
        LaunchedEffect(intentTicks.value) {
            activity.handleIncomingLaunch(reader, notesLinkProblem, showSettings, showAccount, showLibrary, box, compactWindow)
        }
        val guideLink = ReadingGuideLinkInbox.pending
        // A link held through the onboarding opens when the onboarding ends.
        LaunchedEffect(guideLink, AppPrefs.onboardingDone) {
            // Taking the link changes the key and would cancel this effect, so the open runs in
            // the screen's scope to its end.
            coroutines.launch { openGuideLink(activity, guideLink, reader, notesLinkProblem, showSettings, box, compactWindow) }
        }
        LaunchedEffect(showLibrary.value, reader.value) { showShortcutsHint(activity, reader.value, showLibrary) }
        LaunchedEffect(showSettings.value) { showSettingsIfHidden(showSettings, settingsCategory) }
        LaunchedEffect(Unit) { observeSelfTest(activity, selfTest) }
        LaunchedEffect(Unit) { ThemeReveals.opener = OpenSourceHandler(activity, box, compactWindow, reader) }
        LaunchedEffect(Unit) {
            // Adding an account signs in through the library; the open paper belongs to the old one.
            activity.accountSession.onRequestSignIn = {
                onLibraryAction(LibraryAction.SignIn(Analytics.SignInOrigin.ACCOUNT, addAccount = true))
            }
            activity.accountSession.onAccountChanged = {
                reader.value?.closeReader()
                reader.value = null
            }
        }
        LaunchedEffect(Unit) { AppUpdate.get(activity).checkIfStale() }
        TrialStartPermissionEffect()
        val open = reader.value
        ReviewPromptEffect(activity, front = open, otherwiseBlocked = whatsNewCards.value.isNotEmpty())
        FirstPaperReadOfferEffect(
            ownPaper = open?.primary?.paper?.takeIf { !it.isSample },
            libraryQuiet = showLibrary.value,
            shows = { it },
            present = { Paywall.present(PaywallContext.FIRST_PAPER_READ, Analytics.PaywallGate.BANNER) },
        )
        when {
            !AppPrefs.onboardingDone -> Onboarding(
                onSample = { coroutines.launch { activity.openSample(box, compactWindow, reader) } },
                onSignIn = { showLibrary.value = true },
                onOwnPdf = { pickPdf.launch(arrayOf("application/pdf")) },
            )
            showSettings.value -> SettingsScreen(
                settingsCategory,
                client,
                activity.accountSession,
                onLibraryAction = onLibraryAction,
                onClose = { showSettings.value = false },
            )
            showSearch.value -> {
                // Hits and organized notes are titled, and hits opened, as the library's rows title
                // and open their papers.
                val papers by produceState(emptyMap<String, OpenPaper>()) {
                    value = withContext(Dispatchers.IO) { SimilarPapers.onDevice(activity) }
                        .associateBy { it.file.absolutePath }
                }
                LibrarySearchScreen(
                    LibraryTextIndex(activity),
                    onBack = { showSearch.value = false },
                    onOpenHit = { path, pageIndex ->
                        showSearch.value = false
                        showLibrary.value = false
                        coroutines.launch {
                            // A file with no library record opens as a local PDF.
                            val paper = papers[path]?.takeIf { it.documentId != null }
                            if (paper != null) {
                                openPaper(box, activity, compactWindow, reader, paper, Analytics.OpenVia.SEARCH, pageIndex)
                            } else {
                                openDocumentIfAllowed(activity, File(path), box, compactWindow, reader, pageIndex, Analytics.OpenVia.SEARCH)
                            }
                        }
                    },
                    resolveTitle = { path -> papers[path]?.title ?: File(path).nameWithoutExtension },
                    onOpenThemes = {
                        showSearch.value = false
                        showThemes.value = true
                    },
                )
            }
            showLibrary.value && BradaniaEdition.current.offersCourse -> CourseLibraryScreen(
                onOpenCourse = { paper ->
                    showLibrary.value = false
                    coroutines.launch { activity.openCoursePaper(box, compactWindow, reader, paper) }
                },
                onOpenLocalPdf = { pickPdf.launch(arrayOf("application/pdf")) },
                onOpenSettings = { showSettings.value = true },
                onClose = { showLibrary.value = false },
            )
            showLibrary.value -> {
                DisposableEffect(Unit) {
                    AndroidPaperCardAuto.resume(activity) { reader.value != null }
                    onDispose { AndroidPaperCardAuto.pause(activity) }
                }
                LibraryScreen(
                onOpenPaper = { paper, via ->
                    showLibrary.value = false
                    coroutines.launch { openPaper(box, activity, compactWindow, reader, paper, via) }
                },
                onOpenSample = { request ->
                    showLibrary.value = false
                    coroutines.launch {
                        if (request == null) {
                            openSampleFromPanel(activity, box, compactWindow, reader)
                        } else {
                            openRequestedSample(request, activity, box, compactWindow, reader)
                        }
                    }
                },
                onClose = { showLibrary.value = false },
                // The right pane is offered only while a reader is open to split.
                onOpenPaperRight = open?.let { workspace ->
                    { paper ->
                        showLibrary.value = false
                        workspace.showInSecondary(paper)
                    }
                },
                onOpenSettings = { showSettings.value = true },
                onOpenThemes = { showThemes.value = true },
                onResume = reader.value?.let { { showLibrary.value = false } },
                onSearchAcross = { showSearch.value = true },
                action = libraryAction.value,
                onActionTaken = { libraryAction.value = null },
            )
            }
            open != null -> ReaderScreen(
                open,
                ReaderHost(
                    onSwitchPaper = { paper ->
                        coroutines.launch { openPaper(box, activity, compactWindow, reader, paper, Analytics.OpenVia.SHELF) }
                    },
                    onBackToLibrary = {
                        reader.value?.closeReader()
                        reader.value = null
                        showLibrary.value = true
                    },
                    onOpenFileSyncSettings = {
                        settingsCategory.value = SettingsCategory.SYNC
                        showSettings.value = true
                    },
                    onOpenLocalPdf = { pickPdf.launch(arrayOf("application/pdf")) },
                    onOpenAISettings = {
                        settingsCategory.value = SettingsCategory.AI
                        showSettings.value = true
                    },
                ),
            )
            else -> HomeScreen(
                onLibrary = { showLibrary.value = true },
                onOpenPdf = { pickPdf.launch(arrayOf("application/pdf")) },
                onSettings = { showSettings.value = true },
                onSample = { coroutines.launch { activity.openSample(box, compactWindow, reader) } },
            )
        }
        if (showAccount.value) {
            AccountSheet(client, activity.accountSession, onLibraryAction, onDismiss = { showAccount.value = false })
        }
        if (showThemes.value) {
            // The shell's theme popup: a source opens in the reader through the theme opener.
            val themeHost = remember {
                ThemeHost(activity, coroutines, onOpenSource = { source, quote ->
                    showThemes.value = false
                    showLibrary.value = false
                    ThemeReveals.open(source, quote) { message ->
                        notesLinkProblem.value = message ?: activity.getString(R.string.themes_source_missing)
                    }
                })
            }
            ThemeSheet(themeHost, onDismiss = { showThemes.value = false })
        }
        PaywallOverlay(onSignIn = { showLibrary.value = true })
        AppUpdateGate(AppUpdate.get(activity))
        if (AppPrefs.onboardingDone && !AppPrefs.termsAccepted) {
            TermsConsentDialog(onAccept = { Observability.noteTermsAccepted() })
        }
        if (whatsNewCards.value.isNotEmpty()) {
            LaunchedEffect(Unit) { recordWhatsNewShown() }
            WhatsNewDialog(
                whatsNewCards.value,
                onAcrossPapers = { onLibraryAction(LibraryAction.AcrossPapers) },
                onClose = {
                    whatsNewCards.value = emptyList()
                    // The catalog's latest release counts as seen, so its cards show once.
                    HintCenter.helpPrefs?.whatsNewLastSeen = AndroidWhatsNew.catalog.latest
                },
            )
        }
        notesLinkProblem.value?.let { problem ->
            AlertDialog(
                onDismissRequest = { notesLinkProblem.value = null },
                confirmButton = {
                    TextButton(onClick = { notesLinkProblem.value = null }) { Text(stringResource(R.string.back)) }
                },
                text = { Text(problem) },
            )
        }
    }
}

/** The home screen: a tile each for the library, a local PDF, settings and the sample paper. */
@Composable
private fun HomeScreen(onLibrary: () -> Unit, onOpenPdf: () -> Unit, onSettings: () -> Unit, onSample: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            Text(
                editionStringResource(R.string.home_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.padding(4.dp))
            val context = LocalContext.current
            ReadingHabitBanner(isOpenable = { key -> ReadingHabitPapers.isOpenable(context, key, emptyList()) })
            StudentHandoffBanner()
            DesktopUnlockedBanner()
            HomeAction(
                Icons.Outlined.LocalLibrary,
                editionStringResource(R.string.home_library_title),
                editionStringResource(R.string.home_library_detail),
                onClick = onLibrary,
            )
            HomeAction(
                Icons.Outlined.FileOpen,
                stringResource(R.string.home_open_pdf_title),
                stringResource(R.string.home_open_pdf_detail),
                onClick = onOpenPdf,
            )
            HomeAction(
                Icons.Outlined.Settings,
                stringResource(R.string.settings_title),
                stringResource(R.string.settings_home_detail),
                onClick = onSettings,
            )
            HomeAction(
                Icons.Outlined.Article,
                editionStringResource(R.string.home_sample_title),
                editionStringResource(R.string.home_sample_detail),
                onClick = onSample,
            )
        }
    }
}

/**
 * The first-start pages: what the app is, what it does, split view, the library, privacy; the
 * last page offers the sample, and signing in or opening an own PDF, by edition. Any choice
 * ends the onboarding.
 */
@Composable
private fun Onboarding(onSample: () -> Unit, onSignIn: () -> Unit, onOwnPdf: () -> Unit) {
    val pages = buildList {
        add(R.string.onboarding_brand_title to R.string.onboarding_brand_body)
        add(R.string.onboarding_capability_title to R.string.onboarding_capability_body)
        add(R.string.onboarding_split_title to R.string.onboarding_split_body)
        if (BradaniaEdition.current.hasLibraryAccount) add(R.string.onboarding_zotero_title to R.string.onboarding_zotero_body)
        add(R.string.onboarding_privacy_title to R.string.onboarding_privacy_body)
    }
    var page by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { recordOnboardingScreen() }
    // The pages seen and the time from the first are what the completion reports.
    LaunchedEffect(page) { Observability.noteOnboardingPage(page) }
    fun finish(signIn: Analytics.OnboardingSignIn) {
        // Marks the onboarding done, applies the sharing choice and sends the completion.
        Observability.noteOnboardingDone(signIn)
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val (title, body) = pages[page]
            Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
            Text(editionStringResource(body), style = MaterialTheme.typography.bodyLarge)
            val exits = OnboardingExit.on(page, pages.size)
            if (OnboardingExit.SKIP in exits) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = { finish(Analytics.OnboardingSignIn.SKIPPED) }) {
                        Text(stringResource(R.string.onboarding_skip))
                    }
                    Button(onClick = { page++ }) { Text(stringResource(R.string.onboarding_next)) }
                }
            } else {
                Text(editionStringResource(R.string.onboarding_sample_lead), style = MaterialTheme.typography.bodyMedium)
                exits.forEach { exit ->
                    when (exit) {
                        OnboardingExit.SAMPLE -> Button(
                            onClick = { finish(Analytics.OnboardingSignIn.SKIPPED); onSample() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(editionStringResource(R.string.onboarding_sample)) }
                        OnboardingExit.SIGN_IN -> ElevatedCard(
                            onClick = { finish(Analytics.OnboardingSignIn.SKIPPED); onSignIn() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.onboarding_sign_in), Modifier.padding(16.dp)) }
                        OnboardingExit.OWN_PDF -> ElevatedCard(
                            onClick = { finish(Analytics.OnboardingSignIn.SKIPPED); onOwnPdf() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.onboarding_start_own_pdf), Modifier.padding(16.dp)) }
                        OnboardingExit.SKIP -> Unit
                    }
                }
            }
        }
    }
}
