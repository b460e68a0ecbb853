package com.bradania.zotero.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.bradania.zotero.R
import com.bradania.zotero.help.DesktopUnlockedNote
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.WatchedFolderStore
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.AccountStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-wide billing state, with all the Play Billing plumbing hidden behind it.
 */
object BillingStore {

  enum class Busy { LOADING_PRODUCTS, STARTING_TRIAL, PURCHASING, OPENING_CHECKOUT, RESTORING }

  private const val TAG = "BradaniaBilling"

  /** The `proSource` of a purchase made through the web checkout. */
  private const val PADDLE = "paddle"

  /** The Play Billing wrapper, held for the life of the process. */
  private lateinit var play: PlayBilling

  internal lateinit var app: Context

  /** Checkouts and pending buys, noted until they are credited once. */
  internal lateinit var deferred: DeferredPurchaseLedger

  /**
   * Set in start. Its change callback re-resolves the verdict.
   */
  internal lateinit var serverSync: EntitlementServerSync

  /** The account a web purchase is bound to: the active account only when it holds tokens. */
  private fun payerId(): String? {
    val activeId = AccountStore.activeId
    // An active account without stored tokens is passed as null.
    return RightsHolder.payer(
      if (activeId == null || AccountStore.tokens(activeId) == null) null else activeId,
      BradaniaAccount.userId,
    )
  }

  val analyticsAccount: Analytics.Account
    get() {
      val activeId = AccountStore.activeId
      return RightsHolder.analyticsAccount(
        activeId != null && AccountStore.tokens(activeId) != null,
        BradaniaAccount.session != null,
      )
    }

  /**
   * Returns no preferences before start, since `app` is unset until then.
   */
  val upgrade: StudentUpgradeEligibility = StudentUpgradeEligibility(
    { EntitlementServerCache.shared.studentPurchases() },
    { if (started) app.getSharedPreferences("billing", Context.MODE_PRIVATE) else null },
  )

  var awaitingWebPurchase by singletonStateOf(false)
    internal set
  var isAwaitingApproval by singletonStateOf(false)

  var isPlayUnavailable by singletonStateOf(false)
    private set

  /** Whether Play installed this app; assumed until [start] reads the installer. */
  private var installedByPlay: Boolean = true

  val offersWebPurchase: Boolean
    get() = purchaseRoute == PlayAvailability.PurchaseRoute.WEB

  var proPriceText by singletonStateOf("\u2014")
    private set
  /** Play returned no Pro product. */
  var isProProductMissing by singletonStateOf(false)
    private set
  var busy by singletonStateOf<Busy?>(null)
    internal set
  var lastError by singletonStateOf<String?>(null)

  var entitlements by singletonStateOf(Entitlements())
    private set
  private var proDetails: ProductDetails? = null
  private var started = false

  /** Whether Play currently holds a Pro purchase for this device. */
  private var playOwnsPro = false

  /** The token of that purchase, passed on to the entitlement server. */
  private var playPurchaseToken: String? = null

  /**
   * True once Play Billing has answered a query this session. Until then the cached
   * ownership stands in.
   */
  private var hasAnsweredFromPlay = false

  // MARK: - Play-off diagnostics

  /** What the most recent read of Play said, for diagnostics. */
  private var lastPlayRead: PlayRead? = null

  val purchaseRoute: PlayAvailability.PurchaseRoute
    get() = PlayAvailability.purchaseRoute(
      true,
      installedByPlay,
      isPlayUnavailable,
      isProProductMissing,
    )

  // MARK: - Start

  fun start(context: Context) {
    // Repeat calls do nothing. The inits below must run before the first resolve, which reads
    // them.
    if (started) return
    started = true
    app = context.applicationContext
    TrialClock.init(app)
    EntitlementServerCache.init(app)
    BradaniaAccount.init(app)
    deferred = DeferredPurchaseLedger(app.getSharedPreferences("billing.deferred", Context.MODE_PRIVATE))

    play = PlayBilling(app, ::onPurchasesUpdated)

    serverSync = EntitlementServerSync(app).apply {
      // A change on the server re-resolves the verdict right away.
      onChange = { refreshClock() }
    }
    // The installer and store presence are read before the first resolve and before anything reads
    // purchaseRoute.
    installedByPlay = PlayAvailability.installedByPlay(PlayAvailability.installer(app))
    if (!PlayAvailability.storeInstalled(app)) isPlayUnavailable = true
    // Evaluated on each event, so it follows the current route.
    Analytics.purchaseStore = { if (offersWebPurchase) Analytics.Store.PADDLE else Analytics.Store.PLAY }

    // A verdict from local state is set right away. Play and the server refine it once they
    // answer.
    adopt(resolve())
    scope.launch { refreshEntitlements() }
    scope.launch { syncWithServer(force = false) }
  }

  // MARK: - Foreground

  fun onForeground() {
    if (!started) return
    refreshClock()
    scope.launch {
      refreshEntitlements()
      syncWithServer(force = false)
    }
  }

  /**
   * Loads the one Pro product's display price.
   */
  suspend fun loadProducts(force: Boolean = false) {
    // sellsThroughPlay is always false, so this returns at once.
    if (!sellsThroughPlay) return
    // Drops a second load while one is running.
    if (busy == Busy.LOADING_PRODUCTS) return
    if (!force && proDetails != null) return
    busy = Busy.LOADING_PRODUCTS
    try {
      val pro = play.queryProProduct()
      proDetails = pro
      proPriceText = pro?.oneTimePurchaseOfferDetails?.formattedPrice ?: "\u2014"
      isProProductMissing = pro == null
      lastError = if (pro == null) app.getString(R.string.purchase_error_product_unavailable) else null
    } catch (e: Exception) {
      Log.w(TAG, "loadProducts: ${e.message}")
      // Stays false if an earlier load already found the product.
      isProProductMissing = proDetails == null
      // Read off the response code rather than the message.
      if (e is PlayBilling.Unavailable && e.code in PLAY_CANNOT_SELL) isPlayUnavailable = true

      // No error is shown when the web route is offered, since the buyer can still buy there.
      lastError = if (offersWebPurchase) null
      else app.getString(R.string.purchase_error_product_unavailable)
    } finally {
      busy = null
    }
  }

  // MARK: - Web checkout

  suspend fun purchaseOnWeb(): String? = openCheckout(
    accountId = payerId(),
    what = "checkout",
    unauthorizedNeedsSignIn = { payerId() == null },
    request = { accountId -> serverSync.checkoutUrl(accountId) },
  )

  /**
   * Opens a web checkout for [accountId] and returns its URL, or null with [lastError] set.
   * A buyer who already owns Pro is resynced instead.
   */
  private suspend fun openCheckout(
    accountId: String?,
    what: String,
    onOpened: () -> Unit = {},
    onRejected: (String, EntitlementServer.Failure.Rejected) -> Unit = { _, _ -> },
    unauthorizedNeedsSignIn: () -> Boolean = { true },
    request: suspend (String) -> String,
  ): String? {
    lastError = null
    if (accountId == null) {
      lastError = app.getString(R.string.purchase_web_buy_needs_sign_in)
      return null
    }
    busy = Busy.OPENING_CHECKOUT
    try {
      val url = request(accountId)
      awaitingWebPurchase = true
      // The checkout is noted so the purchase is credited once it lands on the server.
      deferred.note(accountId)
      onOpened()
      return url
    } catch (e: EntitlementServer.Failure.Rejected) {
      // A buyer who already owns Pro gets a resync, and `lastError` stays null.
      if (e.code == "already_owned") {
        syncWithServer(force = true)
        return null
      }
      Log.w(TAG, "$what rejected ${e.status} ${e.code} ${e.reason ?: ""}")
      onRejected(accountId, e)
      lastError = app.getString(R.string.purchase_error_checkout_unavailable)
      return null
    } catch (e: EntitlementServer.Failure.Unauthorized) {
      Log.w(TAG, "$what: unauthorized")
      // The upgrade checkout keeps the default, so it always asks for sign-in. The web purchase
      // asks only when there is no payer.
      lastError = app.getString(
        if (unauthorizedNeedsSignIn()) R.string.purchase_web_buy_needs_sign_in
        else R.string.purchase_error_checkout_unavailable
      )
      return null
    } catch (e: Exception) {
      Log.w(TAG, "$what: ${e::class.simpleName}: ${e.message}")
      lastError = app.getString(R.string.purchase_error_checkout_unavailable)
      return null
    } finally {
      busy = null
    }
  }

  // MARK: - Accounts

  suspend fun emailAccountSignedIn(from: Analytics.EmailSignInOrigin) {
    if (!started) return
    Log.d(TAG, "e-mail account signed in (${from.wire})")
    serverSync.reconcileEmailAccount(EntitlementServerSync.LocalFacts(playOwnsPro, playPurchaseToken))
    refreshClock()
  }

  fun emailAccountLeft(userId: String) {
    if (!started) return
    serverSync.forget(userId)
    refreshClock()
  }

  // MARK: - Lifetime purchase

  /**
   * Starts the local Play purchase flow. Later answers arrive through
   * [onPurchasesUpdated].
   */
  suspend fun purchasePro(activity: Activity) {
    if (!sellsThroughPlay) return
    lastError = null
    if (proDetails == null) loadProducts(force = true)
    val pro = proDetails
    if (pro == null) {
      Analytics.purchaseFailed(
        "pro",
        Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.PRODUCT_UNAVAILABLE),
        BradaniaProducts.PRO,
        Paywall.gate,
      )
      return
    }
    busy = Busy.PURCHASING
    try {
      // Unlike payerId, this takes the active account even when it holds no tokens.
      val payer = RightsHolder.payer(AccountStore.activeId, BradaniaAccount.userId)
      val result = play.launchPurchase(
        activity,
        pro,
        payer?.let(EntitlementBinding::obfuscatedAccountId),
      )
      // On OK, `busy` stays PURCHASING until onPurchasesUpdated clears it.
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        lastError = app.getString(R.string.purchase_error_launch_failed)
        busy = null
        Analytics.purchaseFailed(
          "pro",
          PlayPurchaseFailure.classify(result.responseCode),
          BradaniaProducts.PRO,
          Paywall.gate,
        )
      }
    } catch (e: Exception) {
      lastError = app.getString(R.string.purchase_error_product_unavailable)
      busy = null
      Analytics.purchaseFailed("pro", PlayPurchaseFailure.classify(e), BradaniaProducts.PRO, Paywall.gate)
    }
  }

  // MARK: - Free trial

  suspend fun startTrial() {
    lastError = null
    // A trial starts only once. Any started trial, local or from the server, returns here.
    if (entitlements.trialStartedAt != null) return
    busy = Busy.STARTING_TRIAL
    try {
      TrialClock.startTrial()
      adopt(resolve())
      Analytics.trialStarted()
      TrialEndingReminder.refresh(app, entitlements)
      TrialDayReminder.refresh(app, entitlements)
      Analytics.trialSheetResult(Analytics.TrialSheetResult.STARTED)
      DesktopUnlockedNote.noteUnlocked(AccountStore.activeId != null)
    } finally {
      busy = null
    }

    // Registered after busy clears, so the request never holds up the sheet.
    RightsHolder.payer(AccountStore.activeId, BradaniaAccount.userId)?.let { payer ->
      scope.launch {
        serverSync.recordTrial(payer)
      }
    }
  }

  // MARK: - Restore

  suspend fun restore() {
    lastError = null
    busy = Busy.RESTORING
    // Stays FAILED if a step throws, and the finally block still reports it.
    var outcome = Analytics.RestoreOutcome.FAILED
    try {
      refreshEntitlements()
      syncWithServer(force = true)
      outcome = if (entitlements.ownsPro) Analytics.RestoreOutcome.RESTORED else Analytics.RestoreOutcome.NOTHING
    } finally {
      busy = null
      Analytics.purchaseRestored(outcome)
    }
  }

  // MARK: - Entitlement refresh

  suspend fun refreshEntitlements() {
    var foundInPlay: Purchase? = null
    try {
      val purchases = play.queryPurchases()
      foundInPlay = held.ownedPro(purchases)
      notePlayRead(
        PlayRead(
          System.currentTimeMillis(),
          purchases.size,
          foundInPlay != null && foundInPlay === held.purchase,
        )
      )
      // A Pro that was owned before and is gone from Play now counts as revoked.
      val cached = if (hasAnsweredFromPlay) playOwnsPro else TrialClock.cachedOwnsPro
      // Revocation is reported only when ownership was expected, against the last Play answer or,
      // before the first answer, the cached flag. A first read that finds nothing on a device that
      // never owned Pro reports nothing.
      if (foundInPlay == null && cached) Analytics.proRevokedBy(Analytics.Store.PLAY)
      playOwnsPro = foundInPlay != null
      playPurchaseToken = foundInPlay?.purchaseToken
      hasAnsweredFromPlay = true
      if (foundInPlay != null) play.acknowledge(foundInPlay)
      TrialClock.cache(playOwnsPro)
      // `claim` succeeds only once per entry, so the many refreshes credit a pending buy a single
      // time. A buy already credited in `onPurchasesUpdated` was claimed there and is not counted
      // again.
      if (foundInPlay != null && deferred.claim(BradaniaProducts.PRO)) {
        isAwaitingApproval = false
        Analytics.purchaseCompleted(Analytics.Store.PLAY, entitlements.trialStartedAt)
        DesktopUnlockedNote.noteUnlocked(AccountStore.activeId != null)
        ReviewPrompt.notePurchased(app)
      }
    } catch (e: Exception) {
      Log.w(TAG, "refreshEntitlements: ${e.message}")
      notePlayRead(PlayRead(System.currentTimeMillis(), null, false, e.message ?: e::class.java.simpleName))
      // A purchase held from this launch still proves ownership when Play cannot be read.
      held.purchase?.let {
        playOwnsPro = true
        playPurchaseToken = it.purchaseToken
      }
    }
    adopt(resolve())
    Log.d(TAG, "resolved ${entitlements.state} pro=${entitlements.ownsPro} trial=${entitlements.trialStartedAt}")
    // This waits for a real Play answer, so a verdict built only from the cache cannot drop the
    // folder of a buyer whose purchase Play has yet to report.
    if (hasAnsweredFromPlay && entitlements.state is Entitlements.State.TrialExpired) releaseWatchedFolderIfLocked()
    // An unavailable Play counts as settled, because no answer will ever come.
    val storeAnswered = hasAnsweredFromPlay || isPlayUnavailable
    scope.launch { raiseExpiryWallOnce(storeAnswered) }
  }

  /**
   * Re-derives the verdict from local state and refreshes the upgrade eligibility.
   */
  fun refreshClock() {
    if (!started) return
    adopt(resolve())
    upgrade.refresh()
  }

  /** Opens the upgrade checkout for the signed-in Bradania user, unless they were refused before. */
  suspend fun purchaseUpgradeOnWeb(): String? {
    // A user refused before is passed as null, which ends in the sign-in error.
    val trustworthy = BradaniaAccount.userId?.takeUnless(upgrade::wasRefused)
    return openCheckout(
      accountId = trustworthy,
      what = "upgrade checkout",
      onOpened = { upgrade.noteCheckoutOpened() },
      onRejected = { accountId, rejection ->
        // Decided by the code, never by the message.
        if (rejection.code == "upgrade_not_eligible") upgrade.noteNotEligible(accountId)
      },
      request = { accountId -> serverSync.upgradeCheckoutUrl(accountId) },
    )
  }

  /**
   * The new verdict is stored before anything else runs, so the analytics and web-purchase
   * crediting see it. The reminder and expiry steps compare it with the previous state.
   */
  private fun adopt(next: Entitlements) {
    val previous = entitlements.state
    entitlements = next
    Analytics.proResolved(next.ownsPro)
    countWebPurchaseIfLanded()
    if (previous is Entitlements.State.TrialAvailable && next.state !is Entitlements.State.TrialAvailable) {
      TrialReminderScheduler.cancel(app)
    }

    if (previous is Entitlements.State.TrialActive && next.state !is Entitlements.State.TrialActive) {
      TrialDayReminder.cancel(app)
    }
    // Only a trial that expires while the app is running raises the wall here. A trial found
    // already expired goes through raiseExpiryWallOnce.
    if (previous is Entitlements.State.TrialActive && next.state is Entitlements.State.TrialExpired) {
      Log.d(TAG, "trial expired while open")
      Analytics.trialExpired(Analytics.TrialExpirySeen.OPEN)
      releaseWatchedFolderIfLocked()
      entitlements.trialStartedAt?.let { TrialEndingReminder.noteExpiryWallShown(app, it) }
      Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
    }
  }

  /**
   * Shows the expiry wall for a trial found expired later, at most once per trial.
   */
  internal fun raiseExpiryWallOnce(settled: Boolean) {
    // Skipped during onboarding or while a paywall is up. Nothing is marked as shown then, so a
    // later call can still raise the wall.
    if (!AppPrefs.onboardingDone || Paywall.context != null) return
    val trialStartedAt = entitlements.trialStartedAt ?: return
    if (TrialEndNotice.raisesExpiryWall(entitlements, TrialEndingReminder.expiryWallShownFor(app), settled)) {
      TrialEndingReminder.noteExpiryWallShown(app, trialStartedAt)
      Log.d(TAG, "trial found expired: the wall, once")
      Analytics.trialExpired(Analytics.TrialExpirySeen.LATER)
      Paywall.present(PaywallContext.TRIAL_EXPIRED, Analytics.PaywallGate.TRIAL_EXPIRED)
    }
  }

  /** Drops the watched folder once the app is locked. */
  private fun releaseWatchedFolderIfLocked() {
    if (!entitlements.isUnlocked) {
      val store = WatchedFolderStore(app)
      if (store.treeUri != null) {
        store.treeUri = null
        Log.d(TAG, "watch folder released (locked)")
      }
    }
  }

  /** Credits a landed web purchase once — see [DeferredPurchaseLedger]. */
  private fun countWebPurchaseIfLanded() {
    val shared = EntitlementServerCache.shared
    // The Play entry is skipped here because refreshEntitlements credits it. Other entries are
    // account ids noted by openCheckout. Only the first landed one is credited per call, and the
    // rest wait for a later adopt.
    val landed = deferred.entries().firstOrNull { id ->
      if (id == BradaniaProducts.PRO) {
        false
      } else {
        val entry = shared.entry(id)
        entry != null && entry.proOwned && entry.proSource == PADDLE
      }
    }
    if (landed != null && deferred.claim(landed)) {
      Analytics.purchaseCompleted(Analytics.Store.PADDLE, entitlements.trialStartedAt)
      if (upgrade.claimPending()) Analytics.upgradePurchased(upgrade.source)
      awaitingWebPurchase = false
      DesktopUnlockedNote.noteUnlocked(AccountStore.activeId != null)
    }
  }

  /**
   * Combines the trial clock, the server cache and Play's answer into one verdict.
   */
  private fun resolve(): Entitlements {
    // A trial start recorded on the server takes precedence over the local clock.
    val reading = TrialClock.observe()
    val remote = EntitlementServerCache.shared.merged(reading.now)
    // Once Play has answered this session only its answer counts, so a purchase Play no longer
    // lists drops Pro. Before that, the ownership cached on the device (or a purchase held from
    // this launch) stands in, so a buyer is not locked while Play is slow.
    val purchased = if (hasAnsweredFromPlay) playOwnsPro else (playOwnsPro || TrialClock.cachedOwnsPro)
    return Entitlements(
      remote.trialStartedAtMillis ?: TrialClock.trialStartedAt,
      purchased || remote.ownsPro,
      reading.wasRolledBack,
      reading.now,
    )
  }

  suspend fun syncWithServer(force: Boolean) {
    if (!started) return
    serverSync.reconcile(EntitlementServerSync.LocalFacts(playOwnsPro, playPurchaseToken), force)
  }

  // MARK: - Diagnostics

  private fun notePlayRead(read: PlayRead) {
    // Recorded only when a read first comes to rest on the held purchase, not on every read that
    // does.
    if (read.filledIn && lastPlayRead?.filledIn != true) {
      DiagnosticLog.record(
        "purchase",
        "kept pro bought in this launch · Play's list has ${read.listed} entries",
      )
    }
    lastPlayRead = read
  }

  /**
   * Lines for the diagnostics report, one value per line.
   */
  fun reportLines(now: Long = System.currentTimeMillis()): List<String> {
    fun Boolean.yesNo() = if (this) "yes" else "no"

    fun stamp(millis: Long) = Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString()

    if (!started) return listOf("not started")
    val remote = EntitlementServerCache.shared.merged(now)
    // TrialActive is printed whole. Other states print their class name.
    val stateLabel = when (val s = entitlements.state) {
      is Entitlements.State.TrialActive -> s
      else -> s::class.simpleName
    }
    val read = lastPlayRead
    return buildList {
      add("route: ${purchaseRoute.name.lowercase(Locale.ROOT)} · installed by Play ${installedByPlay.yesNo()} · Play unavailable ${isPlayUnavailable.yesNo()}")
      add("state: $stateLabel")
      add(
        if (read == null) "play list: not read yet"
        else "play list: ${read.listed?.let { "$it entries" } ?: "failed (${read.failure})"} · ${stamp(read.at)}${if (read.filledIn) " · filled in from this launch: pro" else ""}"
      )
      add("play: pro ${playOwnsPro.yesNo()} · answered ${hasAnsweredFromPlay.yesNo()}")
      add("held this launch: ${if (held.purchase != null) "pro" else "none"}")
      add("server: pro ${remote.ownsPro.yesNo()} · trial ${(remote.trialStartedAtMillis != null).yesNo()} · accounts ${EntitlementServerCache.shared.accountIds().size}")
      add("device: cached pro ${TrialClock.cachedOwnsPro.yesNo()} · trial ${(TrialClock.trialStartedAt != null).yesNo()}")
    }
  }

  // MARK: - Purchase delivery

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Lives for the process, so a purchase stays held across every later read this launch.
   */
  private val held = HeldPlayPurchase()

  /** Play answers after which Play cannot sell here at all. */
  private val PLAY_CANNOT_SELL = setOf(
    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
  )

  internal fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
    when (result.responseCode) {
      BillingClient.BillingResponseCode.OK -> Unit
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Unit /** Treated as success — the account just owns it now. */
      else -> {
        // A cancel shows no error, but it is still reported as a failed purchase.
        if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
          lastError = app.getString(R.string.purchase_error_launch_failed)
        }
        busy = null
        if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) Paywall.notePurchaseCancelled()
        Analytics.purchaseFailed(
          "pro",
          PlayPurchaseFailure.classify(result.responseCode),
          BradaniaProducts.PRO,
          Paywall.gate,
        )
        return
      }
    }
    /** A pending buy waits on approval; note it so it is credited once it lands. */
    if (purchases?.any { it.purchaseState == Purchase.PurchaseState.PENDING } == true) {
      isAwaitingApproval = true
      deferred.note(BradaniaProducts.PRO)
    }
    if (purchases?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } == true) {
      /** Held for this launch, so a failed read of Play cannot take the unlock away. */
      held.hold(purchases)
      // Claiming here removes the Play entry, so refreshEntitlements will not credit this buy a
      // second time.
      deferred.claim(BradaniaProducts.PRO)
      Analytics.purchaseCompleted(Analytics.Store.PLAY, entitlements.trialStartedAt)
      DesktopUnlockedNote.noteUnlocked(AccountStore.activeId != null)
      ReviewPrompt.notePurchased(app)
    }
    // The server is synced first, then `busy` clears and Play is read again to settle the verdict.
    scope.launch {
      syncWithServer(force = true)
      busy = null
      refreshEntitlements()
    }
  }

  /** Play sales are switched off in this build. */
  private val sellsThroughPlay: Boolean
    get() = false

  // MARK: - Instrumentation only.

  /**
   * One read of Play: when, how many entries it listed (null when the read failed),
   * whether a purchase held from this launch filled in the answer, and why it failed.
   */
  private data class PlayRead(val at: Long, val listed: Int?, val filledIn: Boolean, val failure: String? = null)
}
