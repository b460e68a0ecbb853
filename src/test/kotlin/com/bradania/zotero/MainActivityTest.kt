package com.bradania.zotero

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.ai.useLocalOwnKey
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialReminder
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.help.AndroidWhatsNew
import com.bradania.zotero.help.HelpPrefs
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintRules
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.PdfPageView
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.habit.ReadingHabitPapers
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.translation.TranslationShareAdoption
import com.bradania.zotero.translation.TranslationShareFile
import com.bradania.zotero.translation.ZoteroTranslationTransport
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroCredentials
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start as a new user meets it, and what its shell joins: guide links, hints, what's new,
 * the reader's keys, sync conflicts, reading mode's translation of a shared paper, the default
 * two-page layout and the trial's reminders.
 */
@RunWith(RobolectricTestRunner::class)
// The new user's test runs first: the app's settings live as long as the JVM, and the tests after
// it start past the onboarding.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MainActivityTest {
    // The rule's frame clock drives Compose, so a frame left pending by an earlier test can't stall
    // the screen; effects resume on the main thread, as the app's do.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val library = TestLibrary(signedIn = false)

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private lateinit var activity: MainActivity

    /** Starts the app, with [intent] when given, as the launcher or a link starts it. */
    private fun start(intent: Intent? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun text(id: Int) = activity.getString(EditionStrings.resolve(activity, id))

    private fun texts() = AppScreens.texts(activity)

    /** Waits for [condition], Compose's clock a frame on a look. */
    private fun waitFor(condition: () -> Boolean) =
        AppScreens.waitFor(activity, frame = { compose.mainClock.advanceTimeByFrame() }, condition = condition)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps the node that [matcher] finds, the last one when there are several. */
    private fun tap(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher and hasClickAction()).fetchSemanticsNodes().last().config[SemanticsActions.OnClick].action!!.invoke()

    /** The reader's page views that show. */
    private fun pageViews(): List<PdfPageView> {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).filterIsInstance<PdfPageView>().filter { it.isShown }
    }

    /** A new launch of the hint engine on this test's preferences, as a new process starts it. */
    private fun newHintLaunch(): HelpPrefs {
        val prefs = HelpPrefs(app.getSharedPreferences(HelpPrefs.FILE, Context.MODE_PRIVATE))
        HintCenter.start(prefs, prefs.countLaunch())
        HintCenter.whatsNewShownThisLaunch = false
        return prefs
    }

    /** Opens the sample from the home screen, past the onboarding where it still shows. */
    private fun openSampleFromHome() {
        val skip = activity.getString(R.string.onboarding_skip)
        if (texts().contains(skip)) AppScreens.tap(activity, skip)
        waitFor { texts().contains(text(R.string.home_sample_title)) }
        AppScreens.tap(activity, text(R.string.home_sample_title))
        waitFor { !texts().contains(activity.getString(R.string.home_open_pdf_title)) }
    }

    /** Past the onboarding on the library edition, signed in, with "A paper" of [TestPapers.SECTIONS] on the library server; its item and attachment keys. */
    private fun signedInWithAPaper(): Pair<String, String> {
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AccountStore.upsert(ZoteroCredentials(TestLibrary.KEY, TestLibrary.USER, "ada"))
        return library.addPaper("A paper", ByteArrayOutputStream().also { TestPapers.write(it, TestPapers.SECTIONS) }.toByteArray())
    }

    /** Starts the app, starts the trial, as the paywall offers for paid jobs, and opens "A paper" from the library. */
    private fun startAndOpenThePaper() {
        start()
        runBlocking { BillingStore.startTrial() }
        waitFor { texts().contains(text(R.string.home_library_title)) }
        AppScreens.tap(activity, text(R.string.home_library_title))
        waitFor { texts().contains("A paper") }
        AppScreens.tap(activity, "A paper")
    }

    @Test
    fun newUserGoesThroughOnboardingToHomeAndOpensTheSample() {
        start()
        val next = activity.getString(R.string.onboarding_next)
        assertTrue(texts().contains(activity.getString(R.string.onboarding_brand_title)))
        while (texts().contains(next)) {
            val before = texts()
            AppScreens.tap(activity, next)
            waitFor { texts() != before }
        }
        AppScreens.tap(activity, text(R.string.onboarding_sample))
        assertTrue(AppPrefs.onboardingDone)
        // Onboarding stays done: a new start shows the home screen.
        start()
        val home = texts()
        assertTrue(home.toString(), home.contains(activity.getString(R.string.home_open_pdf_title)))
        assertFalse(home.contains(next))
        AppScreens.tap(activity, text(R.string.home_sample_title))
        waitFor { !texts().contains(activity.getString(R.string.home_open_pdf_title)) }
    }

    @Test
    @Config(qualifiers = "w900dp-h1200dp")
    fun openingAGuideLinkShowsItsPaperAtTheGuidesStep() {
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        val link = ReadingGuideLink.url(ReadingHabitPapers.SAMPLE_KEY, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.WIDGET)!!
        start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        waitFor { texts().contains(activity.getString(R.string.reader_guide_step_title)) }
    }

    @Test
    @Config(qualifiers = "w900dp-h1200dp")
    fun openingAGuideLinkDuringTheOnboardingShowsItsPaperWhenItEnds() {
        // A fresh install: the onboarding, done by the new user's test in this JVM, is not yet done.
        @Suppress("UNCHECKED_CAST")
        (AppPrefs::class.java.getDeclaredField("onboardingDoneState").apply { isAccessible = true }.get(AppPrefs) as MutableState<Boolean>).value = false
        AppPrefs.acceptTerms()
        val link = ReadingGuideLink.url(ReadingHabitPapers.SAMPLE_KEY, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.WIDGET)!!
        start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The link is held while the onboarding shows.
        waitFor { ReadingGuideLinkInbox.pending != null }
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(texts().contains(activity.getString(R.string.onboarding_skip)) && ReadingGuideLinkInbox.pending != null)
        AppScreens.tap(activity, activity.getString(R.string.onboarding_skip))
        waitFor { texts().contains(activity.getString(R.string.reader_guide_step_title)) }
    }

    @Test
    fun readerShowsAHintOnceTheOnboardingIsDone() {
        newHintLaunch()
        AppPrefs.acceptTerms()
        start()
        openSampleFromHome()
        // Hints come once the start has settled and the reader's offers are made.
        ShadowLooper.idleMainLooper(HintRules.SETTLE_MILLIS + 1_000, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(4_000)
        waitFor { HintCenter.showing != null }
        assertTrue(shown(activity.getString(HintCenter.textOf(HintCenter.showing!!))))
    }

    @Test
    fun whatsNewShowsOncePerRelease() {
        // Updated from the first release: the releases since have cards to show.
        val prefs = newHintLaunch()
        prefs.whatsNewLastSeen = 1
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        start()
        val title = activity.getString(R.string.whatsnew_title)
        waitFor { shown(title) }
        val close = hasText(activity.getString(R.string.common_close)) and hasClickAction() and hasAnyAncestor(isDialog())
        compose.onAllNodes(close).fetchSemanticsNodes().single().config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { !shown(title) }
        assertEquals(AndroidWhatsNew.catalog.latest, prefs.whatsNewLastSeen)
        // The next start has nothing new to show.
        start()
        compose.mainClock.advanceTimeBy(3_000)
        assertFalse(shown(title))
    }

    @Test
    fun typingCtrlFOpensTheFindBarOnAPdfPage() {
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        start()
        openSampleFromHome()
        waitFor { compose.onAllNodes(hasContentDescription(activity.getString(R.string.reader_find))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(activity.handleKey(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, KeyEvent.META_CTRL_ON), "test"))
        waitFor { compose.onAllNodes(hasContentDescription(activity.getString(R.string.reader_find_close))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theForegroundPlansTheTrialRemindersWithoutTheSettings() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        start()
        val work = WorkManager.getInstance(app)
        fun state(reminder: TrialReminder) = work.getWorkInfosForUniqueWork(reminder.identifier).get().singleOrNull()?.state
        waitFor { state(TrialReminder.TIP) != null }
        assertEquals(WorkInfo.State.ENQUEUED, state(TrialReminder.TIP))
        assertEquals(WorkInfo.State.ENQUEUED, state(TrialReminder.OFFER))
    }

    /**
     * A highlight deleted on the library server and recoloured here is a conflict, labelled so in
     * its bar: the sync button then opens the conflicts sheet, and the bar takes the server's side.
     */
    @Test
    fun whileAnAnnotationConflictsTheSyncButtonOpensTheSheetAndTheBarResolvesIt() {
        val (_, attachment) = signedInWithAPaper()
        // Two highlights made on another device: one over the top of the page, one at its foot.
        val (top, _) = listOf("[72,400,540,720]", "[72,72,200,90]").map { rect ->
            library.server.create(
                TestLibrary.LIBRARY,
                JSONObject().put("itemType", "annotation").put("parentItem", attachment).put("annotationType", "highlight")
                    .put("annotationText", "Introduction").put("annotationColor", "#ffd400")
                    .put("annotationPosition", "{\"pageIndex\":0,\"rects\":[$rect]}"),
            )
        }
        // Recolouring is paid.
        startAndOpenThePaper()
        // The open's sync brings both down; then the top one is deleted on the server.
        val annotations = activity.getString(R.string.reader_status_annotations)
        waitFor { texts().any { it.startsWith("$annotations 2") && !it.contains(activity.getString(R.string.reader_syncing)) } }
        runBlocking { ZoteroClient(app).deleteItemPermanently(top, null) }
        val page = pageViews().single()
        // Waits for [matcher], pressing the page at ([x], [y]), parts of its size, while it doesn't show.
        fun pressUntil(matcher: SemanticsMatcher, x: Float, y: Float) = waitFor {
            compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                run { AppScreens.longPress(page, page.width * x, page.height * y, holdMs = 30); false }
        }
        // A press on the top highlight shows its bar; a new colour there is the edit here.
        val dots = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
        pressUntil(dots, 0.5f, 0.3f)
        tap(dots)
        val deleted = hasText(activity.getString(R.string.reader_conflict_remote_deleted))
        pressUntil(deleted, 0.5f, 0.3f)

        // A press beside the marks lets the highlight go; the sync button then opens the sheet.
        val sync = hasContentDescription(activity.getString(R.string.reader_sync))
        pressUntil(sync, 0.5f, 0.95f)
        tap(sync)
        val title = activity.getString(R.string.conflict_title)
        waitFor { shown(title) }
        tap(hasText(activity.getString(R.string.action_close)) and hasAnyAncestor(isDialog()))
        waitFor { !shown(title) }
        // The bar takes the server's side: the highlight goes here too.
        pressUntil(deleted, 0.5f, 0.3f)
        tap(hasText(activity.getString(R.string.conflict_remote)))
        waitFor { texts().any { it.startsWith("$annotations 1") } }
    }

    /**
     * A library paper whose German translation another device shared, translated in reading mode:
     * the shared paragraph shows without the own key being asked for it, and every request to the
     * key carries the shared glossary.
     */
    @Test
    @Config(qualifiers = "w900dp-h1200dp")
    fun whileReadingModeTranslatesALibraryPaperItTakesThePapersShare() = OwnKeyLlmServer().use { llm ->
        val (item, attachment) = signedInWithAPaper()
        useLocalOwnKey(llm)
        AppPrefs.updateReadingTranslationTarget("de")
        val share = library.server.create(
            TestLibrary.LIBRARY,
            JSONObject().put("itemType", "attachment").put("parentItem", item).put("linkMode", "imported_file")
                .put("contentType", ZoteroTranslationTransport.CONTENT_TYPE)
                .put("filename", ZoteroTranslationTransport.generationFilenames(attachment, "de").first()),
        )
        // A paragraph goes to translation with its heading.
        val introduction = TestPapers.SECTIONS.take(2).joinToString(" ")
        val shared = "1 Einleitung Aufmerksamkeit lässt den Leser jedes Wort des Satzes gegen die anderen abwägen."
        val entry = TranslationShareAdoption.SharedEntry(shared, "other-device", 6, TranslationShareFile.timestamp(0))
        library.server.storeFile(
            TestLibrary.LIBRARY, share,
            TranslationShareFile.share(
                attachment, "", "de", TranslationShareFile.timestamp(0),
                mapOf(BradaniaCore.translationKey(introduction) to entry), "Attention = Aufmerksamkeit",
            ),
        )
        // Reading mode on an own paper is paid.
        startAndOpenThePaper()
        val readingMode = hasContentDescription(activity.getString(R.string.reader_reading_mode))
        waitFor { compose.onAllNodes(readingMode and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap(readingMode)
        waitFor { texts().any { "We trained the model" in it } }
        tap(hasContentDescription(activity.getString(R.string.reading_more)))
        val translate = hasText(activity.getString(R.string.reading_translation_toggle)) and hasAnyAncestor(isPopup())
        waitFor { compose.onAllNodes(translate and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap(translate)
        // The share's paragraph shows while the key waits for the reader's yes; the rest then goes to the key.
        val allow = hasText(activity.getString(R.string.ai_own_key_approve_translate)) and hasAnyAncestor(isDialog())
        waitFor { texts().any { shared in it } && compose.onAllNodes(allow and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap(allow)
        val answer = OwnKeyLlmServer.backwards(TestPapers.SECTIONS[3])
        waitFor { texts().any { answer in it } }
        val prompts = llm.completions.map { it.getJSONArray("messages") }
        assertTrue(prompts.none { it.getJSONObject(1).getString("content") == introduction })
        assertTrue(prompts.all { "Aufmerksamkeit" in it.getJSONObject(0).getString("content") })
    }

    /** With Default layout set to two pages, an opened paper shows two panes. */
    @Test
    @Config(qualifiers = "w900dp-h1200dp")
    fun withDefaultLayoutTwoPagesAPaperOpensInTwoPanes() {
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        AppPrefs.updateDefaultDualPane(true)
        start()
        openSampleFromHome()
        waitFor { pageViews().size == 2 }
        // The tests after this one open single papers.
        OpenDocumentsSession.splitOpen = false
        AppPrefs.updateDefaultDualPane(false)
    }
}
