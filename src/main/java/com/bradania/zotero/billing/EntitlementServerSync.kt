package com.bradania.zotero.billing

import android.content.Context
import android.util.Log
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException

/**
 * Reconciles the entitlement server for every signed-in library and for the signed-in e-mail account.
 * Each account is queried with its own key. A failed read changes nothing in the cache; a successful one
 * is stored, and the server's trial start and clock are adopted.
 */
class EntitlementServerSync(
    private val appContext: Context,
    private val server: EntitlementServer = EntitlementServer(),
    private val cache: EntitlementServerCache = EntitlementServerCache.shared,
    private val zoteroAccounts: () -> List<String> = {
        AccountStore.accounts
            .map { it.id }
            .filter { AccountStore.tokens(it) != null }
    },
    private val activeZoteroAccount: () -> String? = { AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null } },
) {
    private companion object {
        const val TAG = "BradaniaBilling"
    }

    /** What this device knows locally: whether it owns Pro, and the purchase token behind it. */
    class LocalFacts(val ownsPro: Boolean, val purchaseToken: String?)

    /** Called when a sync changed the merged entitlement. */
    var onChange: (() -> Unit)? = null

    // 15 * 60 * 1000 = 900,000 ms. An account attempted at t is skipped by non-forced syncs until
    // t + 900,000.
    private val retryIntervalMillis = 15 * 60 * 1000L

    @Volatile private var inFlight = false

    @Volatile private var carrying = false

    /** When a sync was last attempted for this account. Not persisted: the next launch retries at once. */
    private val lastAttemptAt = HashMap<String, Long>()

    /** Tracks carries between the e-mail account and the library that were refused or failed. */
    private val carries = EmailAccountCarry.Ledger()

    /** @param force bypasses both the freshness skip and the retry cooldown. */
    suspend fun reconcile(facts: LocalFacts, force: Boolean, now: Long = System.currentTimeMillis()) {
        // A call that arrives while another reconcile runs returns at once without syncing. The
        // finally block clears the flag even when a step throws.
        if (inFlight) return
        inFlight = true
        try {
            val identities = identities()
            // Taken before pruning, so dropping the entry of an account that left the identity
            // list counts as a change and fires onChange.
            val before = cache.merged(now)
            val toldOfTheTrial = HashSet<String>()
            cache.prune(identities)
            for (accountId in identities) {
                if (!force) {
                    if (cache.isFresh(accountId, now)) continue
                    // Back off an account that was attempted recently.
                    val attempted = lastAttemptAt[accountId]
                    if (attempted != null && now - attempted < retryIntervalMillis) continue
                }
                // Recorded before the request, so a failed attempt also starts the 15-minute
                // cooldown.
                lastAttemptAt[accountId] = now
                reconcileAccount(accountId, facts, toldOfTheTrial)
            }
            // Carry purchases and trials between the e-mail account and the active library.
            carryBetweenEmailAndLibrary(force = force, now = now, toldOfTheTrial = toldOfTheTrial)
            if (cache.merged(now) != before) onChange?.invoke()
        } finally {
            inFlight = false
        }
    }

    /** Reconciles only the signed-in e-mail account, always attempting the carry. */
    suspend fun reconcileEmailAccount(facts: LocalFacts, now: Long = System.currentTimeMillis()) {
        val userId = BradaniaAccount.userId ?: return
        val before = cache.merged(now)
        val toldOfTheTrial = HashSet<String>()
        // This direct sync also starts the cooldown, so the next non-forced reconcile skips this
        // account for 15 minutes.
        lastAttemptAt[userId] = now
        reconcileAccount(userId, facts, toldOfTheTrial)
        carryBetweenEmailAndLibrary(force = true, now = now, toldOfTheTrial = toldOfTheTrial)
        if (cache.merged(now) != before) onChange?.invoke()
    }

    /** Claims this device's trial start for [accountId] and stores what the server answers. */
    suspend fun recordTrial(accountId: String) {
        try {
            val snapshot = withKey(accountId) { key, id -> server.claimTrial(key, id, TrialClock.trialStartedAt) }
            cache.store(snapshot, accountId)
            TrialClock.observe(snapshot.serverTimeMillis)
            onChange?.invoke()
        } catch (error: Exception) {
            warn("trial[${accountId.take(8)}] ${error::class.simpleName}: ${error.message}")
        }
    }

    // Unlike recordTrial, failures here propagate to the caller.
    suspend fun checkoutUrl(accountId: String): String =
        withKey(accountId) { key, id -> server.checkoutUrl(key, id) }

    suspend fun upgradeCheckoutUrl(accountId: String): String =
        withKey(accountId) { key, id -> server.upgradeCheckoutUrl(key, id) }

    private suspend fun reconcileAccount(
        accountId: String,
        facts: LocalFacts,
        toldOfTheTrial: MutableSet<String>,
    ) {
        try {
            val snapshot = withKey(accountId) { key, id -> server.query(key, id) }
            debug("query[${accountId.take(8)}] pro=${snapshot.proOwned} trial=${snapshot.trialStartedAtMillis}")
            val current =
                if (facts.ownsPro && !snapshot.proOwned && facts.purchaseToken != null) {
                    try {
                        val claimed =
                            withKey(accountId) { key, id ->
                                server.claimPro(
                                    appContext.packageName,
                                    BradaniaProducts.PRO,
                                    facts.purchaseToken,
                                    key,
                                    id,
                                )
                            }
                        debug("claimed pro[${accountId.take(8)}] pro=${claimed.proOwned}")
                        claimed
                    } catch (rejected: EntitlementServer.Failure.Rejected) {
                        warn("claim pro rejected ${rejected.status} ${rejected.code}")
                        // A revoked receipt is reported; the queried snapshot is kept.
                        if (rejected.code == "receipt_revoked") {
                            Analytics.proRevokedBy(Analytics.Store.PLAY)
                        }
                        snapshot
                    }
                } else {
                    snapshot
                }
            // The signed-in e-mail account is told of a trial started on this device.
            val reconciled =
                if (accountId == BradaniaAccount.userId) {
                    handOverTrial(accountId, current, toldOfTheTrial)
                } else {
                    current
                }
            // The cache is read before the store below overwrites it. Reversing these two steps
            // would hide the revocation.
            val revoked = cache.entry(accountId)?.takeIf { it.proOwned && !reconciled.proOwned }
            if (revoked != null) {
                // Pro the cache held that the server no longer grants is reported, with the store that granted it.
                Analytics.proRevokedBy(Analytics.storeOfProSource(revoked.proSource) ?: Analytics.store)
            }
            cache.store(reconciled, accountId)
            TrialClock.observe(reconciled.serverTimeMillis)
        } catch (error: Exception) {
            // Offline or transient: keep the cache and go on with the next account.
            warn("sync[${accountId.take(8)}] ${error::class.simpleName}: ${error.message}")
        }
    }

    /**
     * Claims this device's trial start for the account when the server holds none or a later one:
     * the earlier start wins.
     */
    private suspend fun handOverTrial(
        accountId: String,
        known: EntitlementServer.Snapshot,
        toldOfTheTrial: MutableSet<String>,
    ): EntitlementServer.Snapshot {
        val local = TrialClock.trialStartedAt ?: return known
        val current = known.trialStartedAtMillis
        // The earlier start wins. With a server start of 1000 and a local start of 2000, the
        // server value is kept. With a server start of 3000, or none, 2000 is claimed.
        if (current != null && current <= local) return known
        // Marks the account as already told of this trial.
        toldOfTheTrial += accountId
        return try {
            val claimed = withKey(accountId) { key, id -> server.claimTrial(key, id, local) }
            debug("claimed trial[${accountId.take(8)}] trial=${claimed.trialStartedAtMillis}")
            claimed
        } catch (rejected: EntitlementServer.Failure.Rejected) {
            warn("claim trial rejected ${rejected.status} ${rejected.code}")
            known
        }
    }

    /**
     * Carries a shared purchase and trial claims between the signed-in e-mail account and the active
     * Zotero library.
     */
    private suspend fun carryBetweenEmailAndLibrary(
        force: Boolean,
        now: Long,
        toldOfTheTrial: Set<String>,
    ) {
        val session = BradaniaAccount.session ?: return
        val library = activeZoteroAccount()?.takeIf { it != session.userId } ?: return
        // Both accounts need a cached entry. Reads only store on success, so an account never read
        // successfully blocks the carry.
        val emailEntry = cache.entry(session.userId) ?: return
        var libraryEntry = cache.entry(library) ?: return
        if (!carries.mayCarry(force, now)) return
        // This keeps carries started by reconcile and reconcileEmailAccount from overlapping.
        if (carrying) return
        carrying = true
        try {
            // Refusals are remembered per e-mail account and library pair, so signing into another
            // library can retry.
            val pair = "${session.userId}+$library"
            if (EmailAccountCarry.sharesPurchase(emailEntry, libraryEntry)) {
                val carried =
                    carry(Analytics.EmailCarried.PURCHASE, pair, library, now) {
                        // The share is sent with the e-mail session's token and names the
                        // library's key and user id.
                        withKey(library) { libraryKey, libraryUser ->
                            withKey(session.userId) { key, id ->
                                server.share(key, id, libraryKey, libraryUser)
                            }
                        }
                    }
                // The session may have ended while the request ran.
                if (!EmailSignIn.isSessionHere(session.token)) return
                // carry stored the server's answer under the library, so the entry is re-read
                // before trial claims are computed. If that entry is now gone, the old one is
                // used.
                if (carried) libraryEntry = cache.entry(library) ?: libraryEntry
            }
            EmailAccountCarry.trialClaims(session.userId, emailEntry, library, libraryEntry, toldOfTheTrial)
                .forEach { claim ->
                    carry(Analytics.EmailCarried.TRIAL, pair, claim.accountId, now) {
                        withKey(claim.accountId) { key, id ->
                            server.claimTrial(key, id, claim.startMillis)
                        }
                    }
                }
        } finally {
            carrying = false
        }
    }

    /** @return whether the carry was accepted and stored. */
    private suspend fun carry(
        what: Analytics.EmailCarried,
        pair: String,
        accountId: String,
        now: Long,
        request: suspend () -> EntitlementServer.Snapshot,
    ): Boolean {
        // A carry already refused for this pair is not sent again.
        if (carries.wasRefused(what, pair, accountId)) return false
        try {
            val carried = request()
            debug("carried ${what.wire}[${accountId.take(8)}] pro=${carried.proOwned} trial=${carried.trialStartedAtMillis}")
            cache.store(carried, accountId)
            TrialClock.observe(carried.serverTimeMillis)
            carries.carried()
            Analytics.emailAccountCarried(what)
            return true
        } catch (cancelled: CancellationException) {
            // Cancellation is not a server failure.
            throw cancelled
        } catch (rejected: EntitlementServer.Failure.Rejected) {
            // Refused: remembered so it is not sent again.
            warn("carry ${what.wire} rejected ${rejected.status} ${rejected.code}")
            carries.refused(what, pair, accountId)
        } catch (error: Exception) {
            warn("carry ${what.wire} ${error::class.simpleName}: ${error.message}")
            // Transient failures are recorded with a time, not per pair, so they can be retried
            // later.
            carries.failed(now)
        }
        return false
    }

    /** Drops the cached entitlement and the retry state of [accountId]. */
    fun forget(accountId: String) {
        // Pruning to every other cached account removes only this one.
        cache.prune(cache.accountIds() - accountId)
        lastAttemptAt.remove(accountId)
    }

    /**
     * Runs [body] with the key and user id of [accountId]: the e-mail session's token when that is the
     * account, otherwise the Zotero API key. If the server rejects the e-mail session as unauthorized,
     * that session is ended.
     */
    private suspend fun <T> withKey(
        accountId: String,
        body: suspend (String, String) -> T,
    ): T {
        // The e-mail session's token is used only when the session belongs to accountId. Every
        // other account uses its Zotero API key.
        val session = BradaniaAccount.session?.takeIf { it.userId == accountId }
        if (session != null) {
            return try {
                body(session.token, session.userId)
            } catch (gone: EntitlementServer.Failure.Unauthorized) {
                // The session is ended, and then the failure is rethrown so the caller still sees
                // it.
                endEmailSession(session)
                throw gone
            }
        }
        val client = ZoteroClient(appContext, accountId)
        return body(client.apiKey(), client.userId)
    }

    private fun endEmailSession(ended: BradaniaAccount.Session) {
        // Only end the session if it is still the one signed in here.
        if (!EmailSignIn.isSessionHere(ended.token)) return
        debug("the e-mail session is over")
        // The merged result is captured before clearing, so a change caused by signing out can be
        // announced.
        val signedOutCache = cache.merged()
        BradaniaAccount.clear()
        // Cleared outside a sync, so the change is announced here.
        forget(ended.userId)
        if (cache.merged() != signedOutCache) onChange?.invoke()
    }

    // The e-mail account comes last, so it is reconciled after every library.
    private fun identities(): List<String> = zoteroAccounts() + listOfNotNull(BradaniaAccount.userId)

    private fun debug(message: String) {
        // Android's Log may throw in local JVM unit tests, so failures are swallowed.
        runCatching { Log.d(TAG, message) }.getOrNull()
    }

    private fun warn(message: String) {
        runCatching { Log.w(TAG, message) }.getOrNull()
    }
}
