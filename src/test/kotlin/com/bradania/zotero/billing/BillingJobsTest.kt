/*
 * Exercises the shared billing objects (BillingStore, Paywall, TrialClock, EmailSignIn,
 * BradaniaAccount) together with the Compose screens built on them, under Robolectric. A mutable
 * clock value stands in for time, and WorkManager runs its jobs synchronously. setUp resets prefs,
 * work, the clock and the trial before each test, and tearDown restores the global state these
 * singletons keep between tests. Tests move time forward by changing now and then call
 * BillingStore.refreshClock, which re-derives the entitlement state and can raise or change the
 * paywall.
 */
package com.bradania.zotero.billing

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.BradaniaApplication
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.settings.SettingsCategory
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.SupportLinks
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The billing jobs as the app joins them: BillingStore's verdict, the paywall sheet, reminders. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    /**
     * The rule starts no activity of its own. Each test builds its activity through Robolectric,
     * and the rule finds the content those activities set.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The day length is taken from Entitlements, so the time arithmetic in these tests uses the
     * same unit the code under test does.
     */
    private val day = Entitlements.DAY_MILLIS
    /**
     * A fixed start instant. TrialClock reads this variable through its clock lambda, so changing
     * it moves time for the store.
     */
    private var now = 1_800_000_000_000L

    /**
     * Runs the tasks queued on the main looper, so posted work has finished before the assertions
     * run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds expected labels from the string resources, for example purchase_trial_start with 14
     * days. Assertions therefore follow the resource text rather than hard-coded copies.
     */
    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** The paywall sheet on screen, as MainActivity shows it. */
    private fun showPaywall() {
        // A bare activity that hosts only the sheet. It renders whatever Paywall.context was set
        // before this call.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { PaywallOverlay() }
    }

    /** Starts the app past the onboarding and the terms and opens Settings' purchase section. */
    private fun startAtPurchaseSettings() {
        // The terms are accepted and onboarding was marked done in setUp, so MainActivity opens
        // straight on its main screen.
        AppPrefs.acceptTerms()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(text(R.string.settings_title)).performClick()
        compose.onNodeWithText(text(SettingsCategory.PURCHASE.label)).performClick()
    }

    @Before
    fun setUp() {
        // Prefs must be initialised before markOnboardingDone and before any billing code reads
        // them.
        AppPrefs.init(app)
        AppPrefs.markOnboardingDone()
        // With a SynchronousExecutor, enqueued work runs on the calling thread. The test driver
        // used for reminders also needs this test initialisation.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The fake clock is installed before the store starts and the trial is reset, so their
        // first readings use the fixed instant.
        TrialClock.clock = { now }
        BillingStore.start(app)
        // Each test starts from a device that never started the trial.
        TrialClock.init(app)
        // Makes the store pick up the fresh, never-started trial.
        BillingStore.refreshClock()
        idle()
    }

    @After
    fun tearDown() {
        // Paywall state outlives the test, so clearing it keeps a sheet from leaking into the next
        // test.
        Paywall.dismiss()
        TrialClock.clock = System::currentTimeMillis
        // Replaces any test server installed by the email tests.
        EmailSignIn.server = BradaniaAccountServer()
    }

    @Test
    fun trialStartedFromThePaywallCountsDown() {
        Paywall.present(PaywallContext.TRIAL_OFFER, Analytics.PaywallGate.SETTINGS)
        showPaywall()
        // The button label includes the 14 trial days. The scroll is needed in case the button
        // lies outside the visible part of the sheet.
        compose.onNodeWithText(text(R.string.purchase_trial_start, 14)).performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(Entitlements.State.TrialActive(14), BillingStore.entitlements.state)
        // The unlock closes the sheet.
        assertNull(Paywall.context)
        // Three days and 1 ms after the start leaves 10 days plus most of an 11th. The part day
        // counts, so the store reports 11.
        now += 3 * day + 1
        BillingStore.refreshClock()
        assertEquals(Entitlements.State.TrialActive(11), BillingStore.entitlements.state)
    }

    @Test
    fun paidActionsMeetTheWallUnlessTheTrialRuns() {
        // Before the trial: the offer, and the caller is held back.
        assertFalse(Paywall.requireFor(GatedAction.DEFAULT_TWO_PANES))
        assertEquals(PaywallContext.TRIAL_OFFER, Paywall.context)
        Paywall.dismiss()
        // Unlike DEFAULT_TWO_PANES, these two checks pass before any trial is started.
        assertTrue(Paywall.requireFor(GatedAction.COPY_CITATION))
        assertTrue(Paywall.require(Analytics.PaywallGate.INK, freeSurface = true))
        // One local PDF is free before the trial, the same one again too; a second is walled.
        assertTrue(LocalPdfAllowance.mayOpen(app, "a1"))
        assertTrue(LocalPdfAllowance.mayOpen(app, "a1"))
        // Allowed opens raise no sheet.
        assertNull(Paywall.context)
        assertFalse(LocalPdfAllowance.mayOpen(app, "b2"))
        assertEquals(PaywallContext.TRIAL_OFFER, Paywall.context)
        // The wall records LOCAL_IMPORT as its gate.
        assertEquals(Analytics.PaywallGate.LOCAL_IMPORT, Paywall.gate)
        Paywall.dismiss()

        TrialClock.startTrial()
        BillingStore.refreshClock()
        assertTrue(Paywall.requireFor(GatedAction.INK_ON))
        // During the trial the second PDF, "b2", opens as well.
        assertTrue(LocalPdfAllowance.mayOpen(app, "b2"))

        // Exactly 14 days after the start, the trial is over.
        now += 14 * day
        BillingStore.refreshClock()
        // The refresh at expiry raises its own expiry wall, so it is cleared here. That lets the
        // next check show which context a gated call raises.
        Paywall.dismiss()
        assertFalse(Paywall.require(Analytics.PaywallGate.SPLIT))
        // After expiry, a gated call raises FEATURE_LOCKED rather than the trial offer.
        assertEquals(PaywallContext.FEATURE_LOCKED, Paywall.context)
    }

    @Test
    fun buyAndRestoreStayUnpaid() {
        Paywall.present(PaywallContext.SETTINGS, Analytics.PaywallGate.SETTINGS)
        showPaywall()
        // This build sells on the web; with no account signed in the checkout asks for one.
        compose.onNodeWithText(text(R.string.purchase_buy_title)).performScrollTo().performClick()
        compose.waitForIdle()
        // The error stands under the trial offer and in place of the buy footnote.
        compose.onAllNodesWithText(text(R.string.purchase_web_buy_needs_sign_in)).onFirst().assertExists()
        // Restore reads Play, which is not on this device, and the server, which knows no account.
        compose.onNodeWithText(text(R.string.purchase_restore)).performScrollTo().performClick()
        compose.waitForIdle()
        // After compose is idle, the main looper is also drained, so tasks posted by the restore
        // have run. A null busy value means the restore has ended.
        idle()
        assertNull(BillingStore.busy)
        assertNotEquals(Entitlements.State.Purchased, BillingStore.entitlements.state)
        assertFalse(BillingStore.entitlements.ownsPro)
    }

    @Test
    fun purchaseSectionShowsThePurchaseState() {
        // The section observes the store's state, so after the refresh the trial-active text
        // appears without the section being rebuilt.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { PurchaseSection() }
        compose.onNodeWithText(text(R.string.purchase_status_trial_available)).assertExists()
        TrialClock.startTrial()
        BillingStore.refreshClock()
        compose.onNodeWithText(text(R.string.purchase_status_trial_active, 14)).assertExists()
    }

    @Test
    fun trialRemindersAreScheduledAndPosted() {
        val work = WorkManager.getInstance(app)
        // Scheduled from TrialAvailable, which is the state setUp leaves.
        TrialReminderScheduler.refresh(app, BillingStore.entitlements.state, now)
        // Reminders are looked up by their unique work name, and single() asserts there is exactly
        // one job.
        val tip = work.getWorkInfosForUniqueWork(TrialReminder.TIP.identifier).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, tip.state)
        // Marking the delay as met runs the worker at once on the synchronous executor, and the
        // worker posts its notification.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(tip.id)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.title" is the standard extras key for a notification's title.
        assertEquals(text(R.string.trial_reminder_tip_title), posted.single().extras.getString("android.title"))

        // Starting the trial drops the offer reminders and plans the trial-day notices.
        TrialClock.startTrial()
        BillingStore.refreshClock()
        TrialDayReminder.refresh(app, BillingStore.entitlements, now)
        // Starting the trial cancels the single offer job. The DAY1 notice is queued in its place.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(TrialReminder.OFFER.identifier).get().single().state)
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(TrialDayReminder.Step.DAY1.identifier).get().single().state)
    }

    @Test
    fun emailSignInReachesTheAccountServerAndShowsItsError() {
        // The account service is not rebuilt here: a port nothing listens on refuses the call.
        val closed = ServerSocket(0).use { it.localPort }
        EmailSignIn.server = BradaniaAccountServer("http://127.0.0.1:$closed/api/account")
        Paywall.present(PaywallContext.SETTINGS, Analytics.PaywallGate.SETTINGS)
        showPaywall()
        compose.onNodeWithText(text(EditionStrings.resolve(app, R.string.email_sign_in_link))).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.email_sign_in_email_label)).performTextInput("reader@example.org")
        compose.onNodeWithText(text(R.string.email_sign_in_email_send)).performClick()
        // Waits up to 5 seconds for the failed network attempt to end.
        compose.waitUntil(5_000) { !EmailSignIn.busy }
        // A refused connection is shown as the offline error, and no session is adopted.
        compose.onNodeWithText(text(R.string.purchase_error_offline)).assertExists()
        assertNull(BradaniaAccount.session)
        // Ends the sign-in flow so its state does not reach the next test.
        EmailSignIn.cancel()
    }

    @Test
    @Config(application = BradaniaApplication::class)
    fun emailAccountIsDeletedFromSettingsOnlyOnceConfirmed() {
        // A test-only account server that takes the deletion; the real one is not rebuilt here.
        val asked = mutableListOf<String>()
        // The interceptor answers every call with an empty 204 and never reaches the network. It
        // records each request's method and Authorization header.
        EmailSignIn.server = BradaniaAccountServer(
            http = OkHttpClient.Builder().addInterceptor { chain ->
                asked += "${chain.request().method} ${chain.request().header("Authorization")}"
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("").body("".toResponseBody()).build()
            }.build(),
        )
        // A signed-in session with token t1, which makes the delete action appear in Settings.
        BradaniaAccount.adopt(BradaniaAccount.Session("u1", "t1", "reader@example.org"))
        startAtPurchaseSettings()
        val delete = text(R.string.purchase_settings_email_account_delete)
        compose.onNodeWithText(delete).performScrollTo().performClick()
        // Cancelling the confirmation keeps the session.
        compose.onNodeWithText(text(R.string.settings_cancel)).performClick()
        assertNotNull(BradaniaAccount.session)
        compose.onNodeWithText(delete).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.purchase_settings_email_account_delete_confirm)).performClick()
        compose.waitUntil(5_000) { BradaniaAccount.session == null }
        // Exactly one request went out: a DELETE carrying the session's token as a bearer token.
        assertEquals(listOf("DELETE Bearer t1"), asked)
        // With the session gone, the delete action disappears.
        compose.onNodeWithText(delete).assertDoesNotExist()
    }

    @Test
    @Config(application = BradaniaApplication::class)
    fun paywallRefundLinkOpensTheRefundPage() {
        startAtPurchaseSettings()
        compose.onNodeWithText(text(R.string.purchase_settings_open_action)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.settings_link_refund)).performScrollTo().performClick()
        // Robolectric records the intent the link started, without launching anything.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(SupportLinks.REFUND_URL, opened.dataString)
    }

    @Test
    fun expiryWallGoesUpOnceWhenTheTrialEnds() {
        TrialClock.startTrial()
        BillingStore.refreshClock()
        now += 14 * day
        BillingStore.refreshClock()
        // The refresh at the 14-day mark raises the expiry wall by itself.
        assertEquals(PaywallContext.TRIAL_EXPIRED, Paywall.context)
        showPaywall()
        compose.onNodeWithText(text(R.string.purchase_headline_trial_expired)).assertExists()
        Paywall.dismiss()
        // Found again later, the wall stays down: it was shown for this trial.
        BillingStore.raiseExpiryWallOnce(settled = true)
        assertNull(Paywall.context)
    }
}
