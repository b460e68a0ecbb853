package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.billing.Entitlements
import java.time.Instant
import java.time.ZoneId

/**
 * Usage events the app records, with their fixed wire vocabularies.
 */
object Analytics {

    /**
     * The wire strings are the values that get reported; renaming a constant does not change them.
     */
    enum class Store(val wire: String) {
        APP_STORE("app_store"),
        PLAY("play"),
        PADDLE("paddle"),
    }

    enum class Screen(val wire: String) {
        LIBRARY("library"),
        READER("reader"),
        ONBOARDING("onboarding"),
    }

    enum class Surface(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        LIBRARY("library"),
        THEME("theme"),
        SHELF("shelf"),
    }

    enum class SplitDirection(val wire: String) {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical"),
    }

    /** Why a started purchase did not complete. */
    enum class PurchaseFailureReason(val wire: String) {
        CANCELLED("cancelled"),
        STORE_CANCELLED("store_cancelled"),
        NETWORK("network"),
        STORE_SYSTEM("store_system"),
        STORE_UNKNOWN("store_unknown"),
        STORE_OTHER("store_other"),
        NOT_AVAILABLE_IN_STOREFRONT("not_available_in_storefront"),
        NOT_ENTITLED("not_entitled"),
        UNSUPPORTED("unsupported"),
        PAYMENT_METHOD_BINDING_REQUIRED("payment_method_binding_required"),
        PURCHASE_NOT_ALLOWED("purchase_not_allowed"),
        PRODUCT_UNAVAILABLE("product_unavailable"),
        INELIGIBLE_FOR_OFFER("ineligible_for_offer"),
        INVALID_OFFER("invalid_offer"),
        INVALID_QUANTITY("invalid_quantity"),
        VERIFICATION_FAILED("verification_failed"),
        UNKNOWN("unknown"),
    }

    enum class ReviewTrigger(val wire: String) {
        PURCHASE("purchase"),
        ENGAGEMENT("engagement"),
    }

    /** Why a related-item list was empty or missing. */
    enum class RelatedUnavailable(val wire: String) {
        MODEL_MISSING("model_missing"),
        MODEL_FAILED("model_failed"),
        INDEX_EMPTY("index_empty"),
    }

    /** Which of the named inputs shaped a related-item query. */
    enum class RelatedSource(val wire: String) {
        ANNOTATION("annotation"),
        SELECTION("selection"),
        KEY("key"),
    }

    enum class Setting(val wire: String) {
        SPLIT_DIRECTION("split_direction"),
        DEFAULT_LAYOUT("default_layout"),
        SCROLL_MODE("scroll_mode"),
        PAGE_LAYOUT("page_layout"),
        APPEARANCE("appearance"),
        PDF_DARK("pdf_dark"),
        PAGE_COLOR("page_color"),
        READING_THEME("reading_theme"),
        READING_FONT_SIZE("reading_font_size"),
        TOOLBAR_PRESET("toolbar_preset"),
        FIGURE_SLOT_SIDE("figure_slot_side"),
        HANDWRITING_SEARCH("handwriting_search"),
        WATCH_FOLDER_MODE("watch_folder_mode"),
        NOTES_FOLDER("notes_folder"),
        CITATION_KEY_FORM("citation_key_form"),
        CITATION_STYLE("citation_style"),
        TRANSFER_NOTIFICATIONS("transfer_notifications"),
        TRIAL_REMINDERS("trial_reminders"),
        ICLOUD_BACKUP("icloud_backup"),
        EINK("eink"),
        DEVICE_ROLE("device_role"),
        RENAME_TEMPLATE("rename_template"),
        APP_LANGUAGE("app_language"),
        REORDER("reorder"),
        AI_ENGINE("ai_engine"),
        READING_CLEAN_SCREEN("reading_clean_screen"),
    }

    enum class ReminderKind(val wire: String) {
        TIP("tip"),
        OFFER("offer"),
        ENDING("ending"),
        DAY1("day1"),
        DAY3("day3"),
    }

    enum class ReadingUnavailableReason(val wire: String) {
        SCANNED("scanned"),
        UNREADABLE("unreadable"),
        STRUCTURE("structure"),
        BLOCKS("blocks"),
    }

    enum class RemapKind(val wire: String) {
        SET("set"),
        CLEARED("cleared"),
        RESET("reset"),
        RESET_ALL("reset_all"),
    }

    enum class RestoreOutcome(val wire: String) {
        RESTORED("restored"),
        NOTHING("nothing"),
        FAILED("failed"),
    }

    /** Day-keyed bookkeeping behind the retention events. */
    object Retention {
        const val DAY_MILLIS = 86_400_000L
        /**
         * These key strings are persisted, so changing one drops the value already stored under
         * it.
         */
        const val KEY_LIBRARY_LOADED_DAY = "bradania.analytics.libraryLoadedLastSent"
        const val KEY_OWNED_SINCE = "bradania.purchase.ownedSince"
        const val KEY_PAPERS_OPENED = "bradania.analytics.papersOpened"
        const val KEY_PAYWALLS_SHOWN = "bradania.analytics.paywallShownCount"
        const val KEY_REVOKED_SENT = "bradania.analytics.revokedSent"
        const val KEY_TRIAL_DAY_TOLD = "bradania.analytics.trialDayLastSent"
        private const val PREFS = "analytics_retention"

        @Volatile
        internal var storage: Storage? = null
            private set

        @Volatile
        internal var gateOpen: () -> Boolean = { Observability.isAnalyticsReady() }

        @Volatile
        internal var now: () -> Long = System::currentTimeMillis

        @Volatile
        internal var zone: () -> ZoneId = ZoneId::systemDefault

        @Volatile
        var entitlements: (() -> Entitlements)? = null

        internal var showing: Showing? = null

        internal var session: Session? = null

        internal var emptyTold: Boolean = false

        /**
         * Repeat calls keep the first storage. The application context is used so that no Activity
         * is held by this object.
         */
        fun init(context: Context) {
            if (storage != null) return
            storage = PrefsStorage(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        }

        /**
         * Unlike init, this replaces any existing storage, and null is allowed.
         */
        internal fun useStore(replacement: Storage?) {
            storage = replacement
        }

        /**
         * Storage, clock, zone and gate are not reset here.
         */
        internal fun resetForTests() {
            synchronized(this) {
                showing = null
                session = null
                emptyTold = false
            }
        }

        /** True the first time [key] is asked about on a local day, and only while analytics may send. */
        internal fun firstToday(key: String): Boolean {
            // With no storage installed this always answers false, so nothing is counted before
            // init or after useStore(null).
            val storage = storage ?: return false
            // The gate is checked before the day is stored, so a call made while analytics may not
            // send leaves that day unused and a later call that day can still return true.
            if (!gateOpen()) return false
            // Local calendar day as an epoch-day number. With the zone at UTC, a clock of
            // 1_700_000_000_000 ms gives day 19675; any later time that same local day gives the
            // same number.
            val day = Instant.ofEpochMilli(now()).atZone(zone()).toLocalDate().toEpochDay()
            // Reading and writing under one lock means that when two threads ask about the same
            // key on the same day, only one of them gets true.
            synchronized(this) {
                val last = storage.long(key)
                // Any stored day other than today counts as new, so a clock or zone moving
                // backwards also yields true again.
                if (last == null || last != day) {
                    storage.setLong(key, day)
                    return true
                }
            }
            return false
        }

        private class PrefsStorage(private val prefs: SharedPreferences) : Storage {
            override fun long(key: String): Long? =
                if (prefs.contains(key)) prefs.getLong(key, 0L) else null

            override fun setLong(key: String, value: Long?) {
                val editor = prefs.edit()
                // A null value removes the key, so the next read gives null again.
                if (value == null) {
                    editor.remove(key)
                } else {
                    editor.putLong(key, value)
                }
                // apply writes to disk asynchronously; the in-memory value is visible to the next
                // read straight away.
                editor.apply()
            }
        }

        class Session(val startedAt: Long) {
            var papers: Int = 0
            var annotations: Int = 0
        }

        class Showing(val context: String, val gate: PaywallGate?, val at: Long)

        interface Storage {
            fun long(key: String): Long?

            fun setLong(key: String, value: Long?)
        }
    }

    object RetentionBand {
        fun daysOwned(days: Long): String = when {
            days < 1L -> "0"
            days <= 3L -> "1-3"
            days <= 7L -> "4-7"
            days <= 14L -> "8-14"
            days <= 30L -> "15-30"
            else -> "31+"
        }

        /**
         * Values above 13 collapse to "14", so 20 days used reports "14". Negative values report
         * "0".
         */
        fun trialDaysUsed(days: Long): String = when {
            days < 1L -> "0"
            days <= 3L -> "1-3"
            days <= 7L -> "4-7"
            days <= 13L -> "8-13"
            else -> "14"
        }

        /**
         * Day 0 or a negative day reports "1". Unlike the other bands this starts at 1, so "2-3"
         * begins at day 2.
         */
        fun trialDay(day: Int): String = when {
            day <= 1 -> "1"
            day <= 3 -> "2-3"
            day <= 7 -> "4-7"
            day <= 13 -> "8-13"
            else -> "14"
        }

        /**
         * Example: 11 reports "11-100" and 1000 reports "101-1000".
         */
        fun library(n: Int): String = when {
            n < 1 -> "0"
            n <= 10 -> "1-10"
            n <= 100 -> "11-100"
            n <= 1000 -> "101-1000"
            else -> "1001+"
        }

        /**
         * Zero or negative n reports "1".
         */
        fun nth(n: Long): String = when {
            n <= 1L -> "1"
            n <= 3L -> "2-3"
            n <= 9L -> "4-9"
            else -> "10+"
        }
    }

    object Search {
        /**
         * Every search variant uses the same event name. Only the added "area" key tells them
         * apart, and plain adds none.
         */
        fun plain(scope: String, words: Int, hits: Int): Pair<String, Map<String, String>> =
            "Search.run" to base(scope, words, hits)

        fun inPaper(
            words: Int,
            hits: Int,
            surface: Surface,
            scope: String = "reader",
        ): Pair<String, Map<String, String>> =
            "Search.run" to (
                base(scope, words, hits) +
                    mapOf("area" to SearchArea.IN_PAPER.wire, "surface" to surface.wire)
                )

        fun crossPaper(
            scope: String,
            words: Int,
            hits: Int,
            byKind: CrossPaperHits,
        ): Pair<String, Map<String, String>> {
            val map = base(scope, words, hits)
            // A null count leaves its key out instead of reporting zero. These keys are added
            // after base, so any shared key would take the value from here.
            val extra = buildMap {
                put("area", SearchArea.CROSS_PAPER.wire)
                byKind.text?.let { put("text_hits", UsageMeter.Band.count(it)) }
                byKind.notes?.let { put("note_hits", UsageMeter.Band.count(it)) }
                byKind.ink?.let { put("ink_hits", UsageMeter.Band.count(it)) }
            }
            return "Search.run" to (map + extra)
        }

        fun libraryField(words: Int, hits: Int, field: SearchField): Pair<String, Map<String, String>> =
            "Search.run" to (
                base("library", words, hits) +
                    mapOf("area" to SearchArea.LIBRARY_FIELD.wire, "field" to field.wire)
                )

        private fun base(scope: String, words: Int, hits: Int): Map<String, String> =
            mapOf(
                "scope" to scope,
                "words" to Analytics.wordsBand(words),
                "hits" to UsageMeter.Band.count(hits),
            )
    }

    enum class SearchArea(val wire: String) {
        IN_PAPER("in_paper"),
        CROSS_PAPER("cross_paper"),
        LIBRARY_FIELD("library_field"),
    }

    enum class SearchField(val wire: String) {
        TEXT("text"),
        DOI("doi"),
        TAG("tag"),
    }

    enum class SignInOrigin(val wire: String) {
        ONBOARDING("onboarding"),
        SIDEBAR("sidebar"),
        ACCOUNT("account"),
        PAYWALL("paywall"),
        TRIAL("trial"),
    }

    enum class SignInPage(val wire: String) {
        LOGIN("login"),
        CONSENT("consent"),
        REGISTER("register"),
        OTHER("other"),
    }

    enum class SignInVia(val wire: String) {
        WEB("web"),
        API_KEY("api_key"),
    }

}
