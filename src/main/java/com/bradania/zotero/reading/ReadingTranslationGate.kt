package com.bradania.zotero.reading

import android.content.Context

import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage
import com.bradania.zotero.translation.TranslationTier
import com.bradania.zotero.translation.TranslationTiers
import com.bradania.zotero.ui.AppPrefs

/**
 * "Can this paper be translated right now?" - and, when it cannot, which one
 * fix would allow it. One place so every surface that asks gets the same
 * verdict.
 *
 * The answer is never cached: the facts are gathered afresh on every call.
 * The decision is one testable policy plus one thin facts gatherer.
 */
object ReadingTranslationGate {

    /**
     * What the device is able to do right now; inputs to the policy, never
     * output of it.
     */
    data class Facts(
        val language: TranslationTargetLanguage?,
        val memoryOk: Boolean,
        val modelReady: Boolean,
        val tier: TranslationTier,
        val pcStandsIn: Boolean = false,
        // The user's own key pays for the read in the cloud; like the PC it
        // clears every local condition. Default false.
        val ownKeyStandsIn: Boolean = false,
        // Which route this device will use for this language, and readiness of
        // the system route's language pack. Defaults describe an on-device route.
        val route: TranslationTarget.Route = TranslationTarget.Route.ON_DEVICE,
        val systemPackReady: Boolean = false,
    )

    /**
     * The first missing condition: no usable language, then - unless the PC or
     * the user's own key stands in - the system route's pack, or for the
     * on-device route memory, model readiness and finally the tier's speed.
     */
    fun missing(facts: Facts): Missing? {
        facts.language ?: return Missing.LANGUAGE
        if (facts.pcStandsIn || facts.ownKeyStandsIn) return null
        /**
         * Only the SYSTEM route skips the memory, model and tier checks; an UNAVAILABLE route is
         * judged by the on-device checks.
         */
        if (facts.route == TranslationTarget.Route.SYSTEM) {
            return if (facts.systemPackReady) null else Missing.SYSTEM_PACK
        }
        if (!facts.memoryOk) return Missing.MEMORY
        if (!facts.modelReady) return Missing.MODEL
        /**
         * Only UNSUPPORTED blocks; every other tier, including ON_SCREEN, passes.
         */
        if (facts.tier == TranslationTier.UNSUPPORTED) return Missing.TOO_SLOW
        return null
    }

    /**
     * The single predicate prefetch feeds from: the user has asked for it, is
     * paid, and the device can.
     */
    fun allows(switchOn: Boolean, paid: Boolean, facts: Facts): Boolean =
        switchOn && paid && missing(facts) == null

    /** Whether an open should prefetch the WHOLE document's pages, not just the visible ones. */
    fun prefetchesOpenDocument(tier: TranslationTier = TranslationTiers.current): Boolean =
        // the on-screen tier never prefetches the whole document
        tier != TranslationTier.ON_SCREEN && AppPrefs.translationPrefetchOpenDocument

    /** Gathers the current device facts: memory, model readiness, tier and both stand-ins. */
    fun facts(context: Context): Facts = facts(
        memoryOk = TranslationModelStore.deviceHasMemory(context),
        modelStoreReady = TranslationModelStore.ready(context),
        tier = TranslationTiers.current,
        pcStandsIn = TranslationOffload.provider?.isUsable() == true,
        ownKeyStandsIn = TranslationOffload.ownKey?.isActive == true,
    )

    /**
     * Pure facts seam for tests. When the PC or the user's own key stands in,
     * the model counts as ready.
     */
    fun facts(
        memoryOk: Boolean, modelStoreReady: Boolean, tier: TranslationTier,
        pcStandsIn: Boolean, ownKeyStandsIn: Boolean,
    ): Facts {
        val language = TranslationTarget.translating
        // Either stand-in makes model readiness moot.
        val stand = modelStoreReady || pcStandsIn || ownKeyStandsIn
        // The route the device will use for this language, and whether the
        // system route's pack is installed.
        val route = language?.let { TranslationTarget.route(it) } ?: TranslationTarget.Route.UNAVAILABLE
        // Stays false when no language is set; otherwise the pack counts as ready only when the
        // "en" to language pair reports INSTALLED.
        val systemPackReady = language != null && TranslationTarget.systemAvailability(
            "en", language.code,
        ) == TranslationTarget.SystemAvailability.INSTALLED
        // Mixes positional and named arguments, so reordering the fields of Facts would silently
        // shift these booleans.
        return Facts(
            language, memoryOk, modelReady = stand,
            tier, pcStandsIn, ownKeyStandsIn, route, systemPackReady,
        )
    }

    /** What the reader switch must do about a tap. */
    enum class Toggle {
        OFF,       // turning off is always instant
        ON,        // the capabilities are on the table
        PURCHASE,  // a paid surface asks, before anything else
        SETUP,     // paid, but the device cannot translate yet
    }

    /** Gathers the facts and answers a tap on the switch. */
    fun toggle(context: Context, shownOn: Boolean, paper: OpenPaper?): Toggle =
        toggle(shownOn, paper, facts(context))

    /** Pure seam for tests; persists the switch state when it flips. */
    fun toggle(shownOn: Boolean, paper: OpenPaper?, facts: Facts): Toggle = when {
        // A shown-on switch always turns off first, with no paywall or device check.
        shownOn -> { AppPrefs.updateReadingTranslationOn(false); Toggle.OFF }
        // The paywall comes before the device facts, so a user without access gets PURCHASE even
        // when the device also could not translate.
        !Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION, freeSurface = Paywall.isFreeSurface(paper)) -> Toggle.PURCHASE
        missing(facts) != null -> Toggle.SETUP
        else -> { AppPrefs.updateReadingTranslationOn(true); Toggle.ON }
    }

    /**
     * Side-effect-free question: the same answer as [toggle] for a switch that
     * is off, WITHOUT flipping the switch.
     */
    fun ask(context: Context, paper: OpenPaper?): Toggle = when {
        !Paywall.requirePaidSurface(Analytics.PaywallGate.TRANSLATION, freeSurface = Paywall.isFreeSurface(paper)) -> Toggle.PURCHASE
        // Same order as toggle minus the OFF branch, so ask and a tap on an off switch agree.
        missing(context) != null -> Toggle.SETUP
        else -> Toggle.ON
    }

    /**
     * Gathers fresh facts on every call; nothing is reused between calls.
     */
    fun missing(context: Context): Missing? = missing(facts(context))

    /** The condition that stands between the reader and translation. */
    enum class Missing {
        // Declaration order is not check order; priority comes from missing(), not from ordinal.
        LANGUAGE, MEMORY, SYSTEM_PACK, MODEL, TOO_SLOW;
    }
}
