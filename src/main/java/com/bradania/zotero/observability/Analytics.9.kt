package com.bradania.zotero.observability

import com.bradania.zotero.billing.Entitlements
import com.bradania.zotero.sync.SyncFailureStatus
import java.util.HashSet

/**
 * Events are reported by each enum's wire string, not its constant name. Renaming a constant
 * leaves reported values unchanged, but editing a wire string changes them.
 */
object Analytics {

    /**
     * A coarse bucket for a failure, reported by its wire name.
     */
    enum class FailureReason(val wire: String) {
        NOT_CONFIGURED("not_configured"),
        UNSIGNED("unsigned"),
        UNBOUND("unbound"),
        NETWORK("network"),
        AUTH("auth"),
        CANCELLED("cancelled"),
        REJECTED("rejected"),
        UNKNOWN("unknown");

        /**
         * Whether this reason alone warrants the crash channel.
         */
        internal val reasonAloneWarrantsCrashReport: Boolean
            get() = when (this) {
                // This when has no else branch, so a new FailureReason will not compile until it
                // is put on one side.
                AUTH, NOT_CONFIGURED, UNSIGNED, UNBOUND,

                // Something failed and we do not know what.
                UNKNOWN -> true

                // A limit of ours, refused fairly.
                REJECTED,

                // Network weather.
                NETWORK,

                CANCELLED -> false
            }
    }

    enum class SyncTrigger(val wire: String) {
        OPEN("open"), MANUAL("manual"), BACKGROUND("background"), LEAVE("leave"),
        RETRY("retry"), EDIT("edit");
    }

    enum class SupportFrom(val wire: String) {
        SETTINGS("settings"), PAYWALL("paywall"), ERROR_SHEET("error_sheet"),
        TRIAL_EXPIRED("trial_expired");
    }

    enum class Surface(val wire: String) {
        PDF("pdf"), READING("reading"), LIBRARY("library"), THEME("theme"), SHELF("shelf");
    }

    enum class SyncScope(val wire: String) {
        ANNOTATIONS("annotations"), LIBRARY("library"), INK("ink");
    }

    enum class UpdateAction(val wire: String) {
        UPDATE("update"), LATER("later"), DISMISSED("dismissed"), QUIT("quit");
    }

    data class SyncCounts(val pulled: Int, val pushed: Int, val conflicts: Int, val pending: Int)

    /**
     * A sync failure and the server status that elaborates it, if any.
     */
    data class SyncFailure(val reason: FailureReason, val status: SyncFailureStatus? = null) {
        companion object {
            /**
             * Reason and status are both derived from the same error.
             */
            fun of(error: Throwable) = SyncFailure(classify(error), SyncFailureStatus.of(error))
        }
    }

    enum class ThemeSurface(val wire: String) {
        PDF_SELECTION("pdf_selection"), PDF_ANNOTATION("pdf_annotation"),
        READING_SELECTION("reading_selection"), READING_MARKUP("reading_markup"),
        TOOLBAR("toolbar"), KEY("key");
    }

    enum class TranslationEngine(val wire: String) {
        THIS_DEVICE("this_device"), PC("pc"), OWN_KEY("own_key"), SYSTEM("system"),
    }

    /**
     * Reports each translation surface at most once per paper.
     */
    class TranslationRanOnce {
        /**
         * Starts null, so the first call always takes the reset branch, and clearing the
         * still-empty set does nothing.
         */
        private var paper: String? = null
        private val sent = HashSet<TranslationSurface>()

        /**
         * Report a surface having produced words, once per paper.
         */
        @Synchronized
        fun landed(paper: String, surface: TranslationSurface, engine: TranslationEngine) {
            // Only the latest paper is remembered, so switching papers clears the set. Going back
            // to an earlier paper reports its surfaces again.
            if (paper != this.paper) {
                this.paper = paper
                sent.clear()
            }
            // HashSet.add returns false for a surface already sent, so repeat landings on the same
            // paper report nothing.
            if (sent.add(surface)) translationRan(surface, engine)
        }

        /**
         * What every paint both readers make has in common: words may have
         * landed in place and/or on the twin.
         */
        fun paintLanded(paper: String, inPlace: Boolean, twin: Boolean, engine: TranslationEngine) {
            // An in-place paint counts as the PDF surface. One call can report both PDF and TWIN.
            // Each goes through the synchronized landed, so the once-per-paper rule holds across
            // threads.
            if (inPlace) landed(paper, TranslationSurface.PDF, engine)
            if (twin) landed(paper, TranslationSurface.TWIN, engine)
        }
    }

    enum class TranslationSurface(val wire: String) {
        READING("reading"), TWIN("twin"), PDF("pdf"), SELECTION("selection"), CARD("card");
    }

    enum class TrialExpirySeen(val wire: String) {
        OPEN("open"), LATER("later");
    }

    enum class TrialSheetResult(val wire: String) {
        STARTED("started"), CANCELLED("cancelled"), FAILED("failed"),
        NEEDS_SIGN_IN("needs_sign_in");
    }

    enum class TryCardEvent(val wire: String) { SHOWN("shown"), TAPPED("tapped"), DISMISSED("dismissed") }
    enum class TryCardFeature(val wire: String) { INK("ink"), SPLIT("split") }

    enum class UpdateLevel(val wire: String) { REQUIRED("required"), RECOMMENDED("recommended") }

    enum class Tier(val wire: String) {
        FREE("free"),
        TRIAL("trial"),
        TRIAL_EXPIRED("trial_expired"),
        PRO("pro"),
        LEGACY_SURFACE("legacy_surface");

        companion object {
            /**
             * The when covers every Entitlements state with no else, so a new state must be mapped
             * here. This never yields LEGACY_SURFACE.
             */
            fun of(entitlements: Entitlements): Tier = when (val state = entitlements.state) {
                Entitlements.State.Purchased -> Tier.PRO
                is Entitlements.State.TrialActive -> Tier.TRIAL
                Entitlements.State.TrialExpired -> Tier.TRIAL_EXPIRED
                Entitlements.State.TrialAvailable -> Tier.FREE
            }
        }
    }

    enum class TierBefore(val wire: String) {
        PRO("pro"), TRIAL("trial");
    }

    enum class Via(val wire: String) {
        MENU("menu"), KEY("key"), TOOLBAR("toolbar"), CONTEXT_MENU("context_menu"),
        BUTTON("button"), DRAG("drag"), MOUSE_BUTTON("mouse_button"), SWIPE("swipe"),
        TOOL_RAIL("tool_rail");
    }

    enum class WebDavDownload(val wire: String) {
        OK("ok"), NOT_ON_SERVER("not_on_server"), AUTH("auth"), INVALID_ZIP("invalid_zip"),
        HASH_MISMATCH("hash_mismatch"), RATE_LIMITED("rate_limited"), NETWORK("network"),
        OTHER("other");
    }
    enum class WebDavUpload(val wire: String) {
        OK("ok"), AUTH("auth"), INSUFFICIENT_STORAGE("insufficient_storage"),
        TOO_LARGE("too_large"), RATE_LIMITED("rate_limited"), NETWORK("network"),
        KEPT_THEIRS("kept_theirs"), OTHER("other");
    }
    enum class WebDavUploadKind(val wire: String) { PDF("pdf"), SIDECAR("sidecar") }
    enum class WebDavVia(val wire: String) { WEBDAV("webdav"), ZFS_FALLBACK("zfs_fallback") }

    enum class WhatsNewVia(val wire: String) { LAUNCH("launch"), SETTINGS("settings") }
}
