package com.bradania.zotero.observability

import com.bradania.zotero.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeyProvider
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.util.ClientPlatform

/**
 * Every wire string below is the value sent with an event, so renaming one splits the reports that
 * used the old value.
 */
object Analytics {

    // region Purchase

    enum class PaywallAction(val wire: String) {
        START_TRIAL("start_trial"),
        BUY("buy"),
        RESTORE("restore"),
        CLOSE("close"),
        LATER("later"),
        LEARN_MORE("learn_more"),
        SIGN_IN_FIRST("sign_in_first"),
    }

    enum class TrialSheetResult(val wire: String) {
        STARTED("started"),
        CANCELLED("cancelled"),
        FAILED("failed"),
        NEEDS_SIGN_IN("needs_sign_in"),
    }

    /** Remembers the open paywall and bumps the stored show count; returns the banded props. */
    private fun paywallCameUp(context: String, gate: PaywallGate?): Map<String, String> {
        // The open paywall is recorded even when storage is missing, so button presses can still
        // report a context and an open time.
        synchronized(Retention) {
            Retention.showing = Retention.Showing(context, gate, Retention.now())
        }
        // Without storage there is no show count to band, so the props come back empty.
        val storage = Retention.storage ?: return emptyMap()
        val nth: Long
        // Read and write share one lock so that two paywalls coming up together get different
        // counts.
        synchronized(Retention) {
            nth = (storage.long_("bradania.analytics.paywallShownCount") ?: 0L) + 1L
            storage.setLong("bradania.analytics.paywallShownCount", nth)
        }
        return mapOf(
            "nth" to RetentionBand.nth(nth),
            "days_since_install" to Milestones.installAge(),
        )
    }

    /** What the button press meant, and how long the paywall was up (banded). */
    fun paywallAction(action: PaywallAction) {
        val shown: Retention.Showing?
        synchronized(Retention) {
            shown = Retention.showing
            // Only CLOSE ends the paywall. Other presses leave it open, so a later press still
            // reports the same context and a growing open time.
            if (action == PaywallAction.CLOSE) Retention.showing = null
        }
        // A press with no paywall recorded sends nothing.
        val s = shown ?: return
        purchase(
            "Purchase.paywallAction",
            buildMap {
                put("action", action.wire)
                s.gate?.let { put("gate", it.wire) }
                put("context", s.context)
                put(
                    "seconds_open",
                    UsageMeter.Band.webPage((Retention.now() - s.at).coerceAtLeast(0L) / 1000.0),
                )
            },
        )
    }

    fun trialSheetResult(result: TrialSheetResult) {
        purchase("Purchase.trialSheetResult", mapOf("result" to result.wire))
        // The trial day is checked right away so that day 1 is sent as soon as the trial starts.
        if (result == TrialSheetResult.STARTED) trialDayIfDue()
    }
    // endregion

    // region Session

    /** `sessionStarted` / `sessionEnded` are the two ends of a session span. */
    fun sessionStarted() {
        synchronized(Retention) {
            // A repeated start keeps the first start time instead of restarting the span.
            if (Retention.session == null) {
                Retention.session = Retention.Session(startedAt = Retention.now())
            }
        }
        trialDayIfDue()
    }

    fun sessionEnded() {
        val s: Retention.Session?
        synchronized(Retention) {
            s = Retention.session
            Retention.session = null
        }
        val end = s ?: return
        signal(
            "Session.ended",
            mapOf(
                "seconds" to UsageMeter.Band.seconds((Retention.now() - end.startedAt).coerceAtLeast(0L) / 1000.0),
                "papers" to UsageMeter.Band.count(end.papers),
                "annotations" to UsageMeter.Band.count(end.annotations),
            ),
        )
    }

    /** Counts an opened paper in the current session and in the stored lifetime total. */
    private fun paperCounted() {
        synchronized(Retention) {
            // With no session open, only the lifetime total grows.
            Retention.session?.let { it.papers += 1 }
            Retention.storage?.let {
                it.setLong(
                    "bradania.analytics.papersOpened",
                    (it.long_("bradania.analytics.papersOpened") ?: 0L) + 1L,
                )
            }
        }
    }

    internal fun annotationCounted() {
        synchronized(Retention) { Retention.session?.let { it.annotations += 1 } }
    }

    /** Sends the trial-day event at most once a day while a trial is active. */
    private fun trialDayIfDue() {
        val now = Retention.now()
        // If there is no provider, or it throws, no trial-day event is sent.
        val entitlements = runCatching { Retention.entitlements?.invoke() }.getOrNull() ?: return
        // Evaluate the entitlements as of now.
        val grant = entitlements.copy(now = now)
        val started = grant.trialStartedAt ?: return
        if (grant.state !is Entitlements.State.TrialActive) return
        if (!Retention.firstToday("bradania.analytics.trialDayLastSent")) return
        // Trial days count from 1. For example, 36 hours in gives 129_600_000 / 86_400_000 = 1,
        // plus 1, which is day 2. A start in the future counts as day 1.
        val day = ((now - started).coerceAtLeast(0L) / 86_400_000L + 1L).toInt()
        val papers = Retention.storage?.long_("bradania.analytics.papersOpened") ?: 0L
        purchase(
            "Purchase.trialDay",
            mapOf(
                "day" to RetentionBand.trialDay(day),
                "papers_so_far" to UsageMeter.Band.count(papers.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()),
            ),
        )
    }
    // endregion

    // region AI

    data class AILaunchFacts(
        val engine: AIEngine,
        val provider: String?,
        val pairedPC: Boolean?,
    ) {
        companion object {
            fun current(isAndroid: Boolean = ClientPlatform.isAndroid()): AILaunchFacts {
                val live: OwnKeySettings? = OwnKey.live
                val provider = live?.providerInUse()
                // Any provider in use means an own key. Otherwise the model runs on the device.
                val engine = if (provider == null) AIEngine.THIS_DEVICE else AIEngine.OWN_KEY
                val word = provider?.let { providerWord(it) }
                // Pairing with a PC is only reported on Android.
                val pairedPC = if (isAndroid) TranslationOffload.isPaired() else null
                return AILaunchFacts(engine, word, pairedPC)
            }

            /** The preset id for known providers, otherwise "other". */
            fun providerWord(provider: OwnKeyProvider): String =
                if (OwnKeyProvider.PRESETS.any { it.id == provider.id }) provider.id else "other"
        }
    }
    // endregion

    // region Event vocabularies

    enum class Account(val wire: String) {
        ZOTERO("zotero"),
        BRADANIA("bradania"),
        NONE("none"),
    }

    enum class AccountAction(val wire: String) {
        ADDED("added"),
        SWITCHED("switched"),
        REMOVED("removed"),
        PURCHASE_SHARED("purchase_shared"),
    }

    enum class AddVia(val wire: String) {
        ADD_BUTTON("add_button"),
        KEY("key"),
        DROP("drop"),
        SHARE("share"),
        WATCH_FOLDER("watch_folder"),
    }

    enum class AfterCancelAction(val wire: String) {
        SHOWN("shown"),
        SAMPLE("sample"),
        SIGN_IN("sign_in"),
    }

    enum class ChecklistEvent(val wire: String) {
        SHOWN("shown"),
        DONE("done"),
        TAPPED("tapped"),
        DISMISSED("dismissed"),
        COMPLETED("completed"),
    }

    enum class CommandVia(val wire: String) {
        KEY("key"),
        MOUSE_BUTTON("mouse_button"),
        CONTEXT_MENU("context_menu"),
        MENU_BAR("menu_bar"),
    }

    data class CrossPaperHits(
        val text: Int? = null,
        val notes: Int? = null,
        val ink: Int? = null,
    )

    enum class EmailCarried(val wire: String) {
        PURCHASE("purchase"),
        TRIAL("trial"),
    }

    enum class EmailSignInFailure(val wire: String) {
        INVALID("invalid"),
        CODE_INVALID("code_invalid"),
        RATE_LIMITED("rate_limited"),
        MAIL_UNAVAILABLE("mail_unavailable"),
        NETWORK("network"),
        UNKNOWN("unknown"),
    }

    enum class EmailSignInOrigin(val wire: String) {
        TRIAL("trial"),
        PURCHASE("purchase"),
        CARRY("carry"),
    }

    enum class EmailSignInStep(val wire: String) {
        EMAIL("email"),
        CODE("code"),
    }

    enum class ExportKind(val wire: String) {
        PACKAGE("package"),
        ARCHIVE("archive"),
        FIGURES("figures"),
        SECTIONS("sections"),
        THEME_MARKDOWN("theme_markdown"),
        THEME_DOCX("theme_docx"),
        THEME_ZOTERO("theme_zotero"),
    }

    enum class ExportScope(val wire: String) {
        PAPER("paper"),
        CARD("card"),
        BATCH("batch"),
        LIBRARY("library"),
    }

    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown");

        /** Network trouble, cancellation and rejection alone don't warrant a crash report. */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = this != NETWORK && this != CANCELLED && this != REJECTED
    }
    // endregion
}
