package com.bradania.zotero.observability

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.help.DesktopLink
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.ZoteroServiceUnavailableException
import com.bradania.zotero.zotero.zoteroRefusal
import com.telemetrydeck.sdk.TelemetryDeck
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * The product analytics seam. Every signal is enriched with the
 * [commonParameterKeys] when they are known, handed to the local recorder
 * hooks, and sent to TelemetryDeck once [Observability] reports analytics
 * as ready.
 */
object Analytics {
    /**
     * Invoked on the calling thread for every signal, with tier and account added. Volatile, so a
     * hook installed on one thread is seen by the others.
     */
    @Volatile
    var recorder: ((name: String, parameters: Map<String, String>) -> Unit)? = null

    @Volatile
    var floatRecorder: ((name: String, value: Double) -> Unit)? = null

    /** Keys appended to every signal when known. */
    val commonParameterKeys = setOf("tier", "account")

    /**
     * Evaluated again for every signal, so the value always reflects the current tier.
     */
    @Volatile
    private var tier: (() -> Tier)? = null

    @Volatile
    private var account: (() -> Account)? = null

    /** The normalized reason set shared across surfaces. */
    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown"),
        ;

        /**
         * Whether this reason alone justifies a crash report, independent of the
         * surface it came from. [NETWORK], [CANCELLED], and [REJECTED] never do.
         */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }

    enum class Account(val wire: String) {
        ZOTERO("zotero"), BRADANIA("bradania"), NONE("none"),
    }

    enum class HintClose(val wire: String) {
        OK("ok"), OUTSIDE("outside"), USED("used"), WITHDRAWN("withdrawn"),
    }

    enum class WhatsNewVia(val wire: String) { LAUNCH("launch"), SETTINGS("settings") }

    enum class LibrarySource(val wire: String) {
        ZOTERO("zotero"), LOCAL("local"), WEBDAV("webdav"),
    }

    enum class Store(val wire: String) {
        APP_STORE("app_store"), PLAY("play"), PADDLE("paddle"),
    }

    enum class SupportFrom(val wire: String) {
        SETTINGS("settings"), PAYWALL("paywall"), ERROR_SHEET("error_sheet"), TRIAL_EXPIRED("trial_expired"),
    }

    enum class TierBefore(val wire: String) { PRO("pro"), TRIAL("trial") }

    fun hintShown(hint: String) = signal(Help.hintShown(hint))
    fun hintClosed(hint: String, how: HintClose) = signal(Help.hintClosed(hint, how))
    fun hintsToggled(on: Boolean) = signal(Help.hintsToggled(on))
    fun whatsNewShown(release: Int, via: WhatsNewVia) = signal(Help.whatsNewShown(release, via))
    fun whatsNewCardOpened(card: String) = signal(Help.whatsNewCardOpened(card))
    fun faqOpened(item: String) = signal(Help.faqOpened(item))
    fun iconLegendOpened() = signal(Help.iconLegendOpened())
    fun guideOpened(slug: String) = signal(Help.guideOpened(slug))
    fun desktopLinkShared(from: DesktopLink.Placement, method: DesktopLink.Method) =
        signal(
            "Desktop.linkShared",
            mapOf("from" to from.wire, "method" to method.wire),
        )

    private fun signal(named: Pair<String, Map<String, String>>) =
        signal(named.first, named.second)

    private fun flag(value: Boolean) = if (value) "1" else "0"

    fun signal(name: String, parameters: Map<String, String> = emptyMap(), floatValue: Double? = null) {
        val enriched = withCommonParameters(parameters)
        recorder?.invoke(name, enriched)
        floatValue?.let { floatRecorder?.invoke(name, it) }
        // The recorder hooks run even before analytics is ready. Only the TelemetryDeck send waits
        // for readiness.
        if (!Observability.isAnalyticsReady) return
        try {
            // The edition is added only to the copy sent to TelemetryDeck. The recorder hooks see
            // parameters without it.
            TelemetryDeck.signal(name, withEdition(enriched), floatValue, null)
        } catch (_: Throwable) {
            // Send failures are ignored.
        }
    }

    /** Adds the current edition unless the caller already set one. */
    internal fun withEdition(parameters: Map<String, String>): Map<String, String> =
        if ("edition" in parameters) parameters else parameters + ("edition" to BradaniaEdition.current.serverName)

    /** Append the cross-signal tier/account boost to one signal. */
    internal fun withCommonParameters(parameters: Map<String, String>): Map<String, String> {
        var result = parameters
        if ("tier" !in result) {
            // A provider that throws is treated as unknown, so the key is simply left out rather
            // than failing the signal.
            val value = try { tier?.invoke() } catch (_: Throwable) { null }
            if (value != null) result = result + ("tier" to value.wire)
        }
        if ("account" !in result) {
            val value = try { account?.invoke() } catch (_: Throwable) { null }
            if (value != null) result = result + ("account" to value.wire)
        }
        return result
    }

    // MARK: - Purchase lifecycle

    fun proResolved(owned: Boolean) {
        if (!owned) return
        // Without storage the first-ownership time is never recorded, so a later revocation omits
        // days_owned.
        val fence = Retention.storage ?: return
        synchronized(Retention) {
            // Remember the first moment ownership was seen.
            if (fence.long("bradania.purchase.ownedSince") == null) fence.setLong("bradania.purchase.ownedSince", Retention.now())
        }
    }

    fun proRevokedBy(source: Store) {
        val fence = Retention.storage ?: return
        // The gate is checked before the marker so that a closed gate does not use up the one-time
        // revocation report.
        if (!Retention.gateOpen()) return
        val owned = synchronized(Retention) {
            // This return leaves proRevokedBy itself, because the synchronized block is inline.
            // The marker is set before the signal is sent, so a revocation is reported at most
            // once, even if sending fails.
            if (fence.long("bradania.analytics.revokedSent") != null) return
            fence.setLong("bradania.analytics.revokedSent", 1)
            val owned = fence.long("bradania.purchase.ownedSince")
            fence.setLong("bradania.purchase.ownedSince", null)
            owned
        }
        val parameters = buildMap {
            put("source", source.wire)
            // Elapsed milliseconds are divided by 86_400_000 and truncated to whole days, so 3.5
            // days gives 3. The clamp turns a clock set backwards into 0 days rather than a
            // negative count.
            owned?.let { put("days_owned", RetentionBand.daysOwned((Retention.now() - it).coerceAtLeast(0) / 86_400_000)) }
            put("tier_before", TierBefore.PRO.wire)
        }
        purchase("Purchase.revoked", parameters)
    }

    /** Which store an entitlement came from, or null for an unknown source. */
    fun storeOfProSource(proSource: String?): Store? = when (proSource) {
        "apple" -> Store.APP_STORE
        "google" -> Store.PLAY
        "paddle" -> Store.PADDLE
        else -> null
    }

    private fun completedFacts(source: Store, trialStartedAt: Long?): Map<String, String> = buildMap {
        put("source", source.wire)
        put("days_since_install", Milestones.installAge())
        trialStartedAt?.let { put("trial_days_used", RetentionBand.trialDaysUsed((Retention.now() - it).coerceAtLeast(0) / 86_400_000)) }
    }

    // MARK: - Support seam
    fun supportOpened(from: SupportFrom) = signal("Support.opened", mapOf("from" to from.wire))

    fun diagnosticsSent() = signal("Diagnostics.sent")

    // MARK: - Library loader seam

    /** Fires at most once per day. */
    fun libraryLoaded(items: Int, pdfs: Int, collections: Int, source: LibrarySource) {
        // The daily gate is consulted before anything else, so a suppressed call builds no bands.
        if (!Retention.firstToday("bradania.analytics.libraryLoadedLastSent")) return
        signal(
            "Library.loaded",
            mapOf(
                "items" to RetentionBand.library(items),
                "pdfs" to RetentionBand.library(pdfs),
                "collections" to RetentionBand.library(collections),
                "source" to source.wire,
            ),
        )
    }

    /** Fires only once; later calls are ignored. */
    fun libraryEmptyShown(reason: LibraryEmptyReason) {
        // The gate is checked first, so calls made while it is closed do not use up the single
        // report.
        if (!Retention.gateOpen()) return
        synchronized(Retention) {
            // The flag is tested and set under one lock, so concurrent callers send at most one
            // signal. The signal itself is sent outside the lock.
            if (Retention.emptyTold) return
            Retention.emptyTold = true
        }
        signal("Library.empty_shown", mapOf("reason" to reason.wire))
    }

    fun paperOpenAttempted(via: OpenAttemptVia) = signal("Paper.openAttempted", mapOf("via" to via.wire))

    /** Maps an error to its normalized reason, falling back to name and message heuristics. */
    fun classify(error: Throwable): FailureReason {
        // Order matters. Cancellation is checked first so it is never reported as a network or
        // unknown failure. SocketTimeoutException is itself an InterruptedIOException, so both
        // land on NETWORK.
        when (error) {
            is CancellationException -> return FailureReason.CANCELLED
            is ZoteroApiException -> return classifyZotero(error)
            is WebDavError -> return classifyWebDav(error)
            is WebDavNotVerified -> return error.check.error?.let { classifyWebDav(it) } ?: FailureReason.NOT_CONFIGURED
            is WebDavNotConfigured -> return FailureReason.NOT_CONFIGURED
            is LinkedFileException -> return when (error.kind) {
                LinkedFileException.Kind.NO_BASE -> FailureReason.NOT_CONFIGURED
                LinkedFileException.Kind.NO_PERMISSION -> FailureReason.REJECTED
                else -> FailureReason.UNKNOWN
            }
            is UnknownHostException,
            is SocketTimeoutException,
            is ConnectException,
            is SSLException,
            is InterruptedIOException -> return FailureReason.NETWORK
        }
        val isIo = error is IOException
        // Any other java.net IOException counts as a network failure before the name and message
        // heuristics run, so a class name such as one containing "token" cannot turn it into AUTH.
        if (isIo && error.javaClass.name.startsWith("java.net.")) return FailureReason.NETWORK
        val simpleName = error.javaClass.simpleName.lowercase(Locale.ROOT)
        // Name heuristic. A class whose simple name contains "auth", "unauthorized" or "token" is
        // treated as AUTH, whatever its message says.
        if ("auth" in simpleName || "unauthorized" in simpleName || "token" in simpleName) return FailureReason.AUTH
        val message = error.message?.lowercase(Locale.ROOT) ?: ""
        // The message is lowercased first, so "HTTP 401 ..." matches the "http 401" prefix. A null
        // message matches nothing.
        if (message.startsWith("http 401") || "unauthorized" in message || "invalid_grant" in message) {
            return FailureReason.AUTH
        }
        // An IOException that no earlier rule matched still counts as NETWORK. Anything else is
        // UNKNOWN.
        return if (isIo) FailureReason.NETWORK else FailureReason.UNKNOWN
    }

    /**
     * Whether [error] should contribute to the automatic crash report: never for
     * a Zotero service outage, otherwise as its classified reason decides.
     */
    fun warrantsCrashReport(error: Throwable): Boolean {
        // A service outage is checked before classification, so it is excluded whatever reason it
        // would otherwise classify to.
        if (error is ZoteroServiceUnavailableException) return false
        return classify(error).reasonAloneWarrantsCrashReport
    }

    private fun classifyZotero(error: ZoteroApiException): FailureReason = when (error.zoteroRefusal()) {
        ZoteroRefusal.NEEDS_IDENTITY -> FailureReason.AUTH
        ZoteroRefusal.CONFLICT, ZoteroRefusal.CONFIRM -> FailureReason.REJECTED
        null -> FailureReason.UNKNOWN
    }

    private fun classifyWebDav(error: WebDavError): FailureReason = when (error) {
        is WebDavError.Auth -> FailureReason.AUTH
        is WebDavError.Forbidden,
        is WebDavError.InsufficientStorage,
        is WebDavError.TooLarge -> FailureReason.REJECTED

        is WebDavError.NotDav,
        is WebDavError.DirMissing,
        is WebDavError.ParentMissing -> FailureReason.NOT_CONFIGURED

        is WebDavError.Tls ->
            if (error.kind == WebDavError.Tls.Kind.CLEARTEXT) FailureReason.NOT_CONFIGURED else FailureReason.NETWORK

        is WebDavError.Unreachable -> FailureReason.NETWORK
        else -> FailureReason.UNKNOWN
    }
}
