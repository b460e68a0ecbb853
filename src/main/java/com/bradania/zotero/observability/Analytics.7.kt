package com.bradania.zotero.observability

/**
 * One place for the product-analytics events the app sends. Parameter values
 * come from the fixed [wire] names of the enums below or from fixed ids.
 */
object Analytics {

    // ----- library ------------------------------------------------------------

    /** Where the library was loaded from. */
    enum class LibrarySource(val wire: String) {
        /**
         * The wire string, not the constant name, is the value that gets reported. Renaming a
         * constant leaves reports unchanged, but editing a wire string changes what is sent.
         */
        ZOTERO("zotero"), LOCAL("local"), WEBDAV("webdav")
    }

    /** Why the library came up empty. */
    enum class LibraryEmptyReason(val wire: String) {
        NO_ITEMS("no_items"), NO_PDFS("no_pdfs"),
        NOT_SYNCED("not_synced"), WEBDAV_NOT_CONFIGURED("webdav_not_configured")
    }

    // ----- opening a paper ----------------------------------------------------

    /** Where a paper was opened from. */
    enum class OpenVia(val wire: String) {
        LIBRARY("library"), SHELF("shelf"), LOCAL("local"), DROP("drop"),
        WATCH_FOLDER("watch_folder"), CROSS_PAPER("cross_paper"),
        RELATED("related"), THEME_SOURCE("theme_source"),
        PAPER_CARD("paper_card"), CITATION("citation"),
        MANUSCRIPT("manuscript"), SAMPLE("sample"), RESTORE("restore"),
        SWIPE("swipe"), EXTERNAL("external"), SEARCH("search"), ADD("add"),
        NOTES_LINK("notes_link"), PDF_SWITCH("pdf_switch"),
        WIDGET("widget"), REMINDER("reminder")
    }

    /** Which list an open attempt started from. */
    enum class OpenAttemptVia(val wire: String) {
        LIBRARY("library"), SEARCH("search"), RECENT("recent"), HANDOFF("handoff");

        companion object {
            /** Searching wins over recent; otherwise the library. */
            fun of(searching: Boolean, recent: Boolean): OpenAttemptVia {
                // Searching is checked first, so of(searching = true, recent = true) gives SEARCH.
                if (searching) {
                    return SEARCH
                }
                if (recent) {
                    return RECENT
                }
                // This is the fallback when both flags are false. of() never returns HANDOFF, so
                // that value has to be named directly.
                return LIBRARY
            }
        }
    }

    /** Why a paper could not be opened. */
    enum class OpenFailureCause(val wire: String) {
        NO_ATTACHMENT("no_attachment"), STORAGE("storage"), WEBDAV("webdav"),
        LINKED("linked"), LOCAL("local"), OTHER("other")
    }

    /** What was picked in the guide shown after a failed open. */
    enum class OpenGuideChoice(val wire: String) {
        WEBDAV("webdav"), CHOOSE_FOLDER("choose_folder"), LOCATE("locate"),
        OPEN_LOCAL("open_local"), DESKTOP("desktop"), RETRY("retry"),
        SETTINGS("settings"), LATER("later")
    }

    /**
     * Tracks one showing of the open-failure guide, so that at most one final
     * choice is reported for it.
     */
    class OpenGuideTally(val cause: OpenFailureCause) {
        /**
         * Readable from outside, but only choose() and disappeared() can set it.
         */
        var isFinished: Boolean = false
            private set
        /**
         * Set only by guideOpened(). It decides whether a later LATER is sent.
         */
        private var openedGuide: Boolean = false

        /**
         * Reports [choice] once. A [OpenGuideChoice.LATER] after the guide was
         * already opened is not reported again. Returns false if the tally
         * was already finished.
         */
        fun choose(choice: OpenGuideChoice): Boolean {
            if (isFinished) {
                return false
            }
            // The tally is marked finished before the event goes out. A second choose() then
            // returns false, and a later disappeared() does nothing, even if one arrives while the
            // report is still being sent.
            isFinished = true
            // guideOpened() has already sent DESKTOP for this showing, so a LATER after it is
            // dropped. Any other choice is still sent. For example, guideOpened() then
            // choose(RETRY) sends DESKTOP and then RETRY, two events for one showing.
            if (choice != OpenGuideChoice.LATER || !openedGuide) {
                openGuideChosen(cause, choice)
            }
            // True means this call finished the tally, whether or not an event was sent.
            // choose(LATER) after guideOpened() returns true but sends nothing.
            return true
        }

        /** The guide was opened; reported once as [OpenGuideChoice.DESKTOP]. */
        fun guideOpened() {
            // Only openedGuide is checked, not isFinished. Repeated calls send a single DESKTOP,
            // even after the tally has finished.
            if (openedGuide) {
                return
            }
            openedGuide = true
            openGuideChosen(cause, OpenGuideChoice.DESKTOP)
        }

        /** The guide went away without a choice; counts as [OpenGuideChoice.LATER]. */
        fun disappeared() {
            // Once choose() has run, this does nothing. A guide closed after a choice is not also
            // counted as LATER.
            if (!isFinished) {
                isFinished = true
                // If the guide was opened, DESKTOP already stands for this showing and no LATER is
                // added. For example, guideOpened() then disappeared() sends only DESKTOP, while
                // disappeared() alone sends LATER.
                if (!openedGuide) {
                    openGuideChosen(cause, OpenGuideChoice.LATER)
                }
            }
        }
    }

    // ----- features -----------------------------------------------------------

    /** Which feature was used. */
    enum class Feature(val wire: String) {
        COPY_WITH_PAGE("copy_with_page"), COPY_BIBTEX("copy_bibtex"),
        COPY_CITATION_KEY("copy_citation_key"), COPY_CITATION("copy_citation"),
        CITATION_CARD("citation_card"), CITATION_HOVER("citation_hover"),
        MANUSCRIPT_OPEN("manuscript_open"),
        NOTES_FOLDER_SET("notes_folder_set"), NOTES_FOLDER_WRITE("notes_folder_write"),
        THEME_CREATED("theme_created"), THEME_COLUMN_SHOWN("theme_column_shown"),
        THEME_OUTLINE_MOVED("theme_outline_moved"),
        SHELF_OPENED("shelf_opened"), TAG_FILTER("tag_filter"),
        COLLECTION_FILTER("collection_filter"), OUTLINE_OPENED("outline_opened"),
        THUMBNAILS_OPENED("thumbnails_opened"), BOOKMARK_ADDED("bookmark_added"),
        HISTORY_RESTORE("history_restore"), TOOLBAR_CUSTOMIZED("toolbar_customized"),
        TOOL_RAIL_MORE("tool_rail_more"),
        TOOLBAR_CUSTOMIZE_OPENED("toolbar_customize_opened"),
        FIGURE_SLOT_OPENED("figure_slot_opened"), FIGURE_COPIED("figure_copied"),
        LOCAL_SHELF_OPENED("local_shelf_opened"), RENAME_APPLIED("rename_applied"),
        TRANSLATE("translate"), TEXT_ANNOTATION("text_annotation"),
        IMAGE_ANNOTATION("image_annotation"), HL_PEN("hl_pen"),
        STICKY_PANEL_OPENED("sticky_panel_opened"), EINK_MODE("eink_mode"),
        OPEN_IN_APP("open_in_app"), NOTE_ORGANIZE("note_organize"),
        NOTE_ORGANIZE_SAVED("note_organize_saved"), PAPER_CARDS("paper_cards"),
        PAPER_CARDS_TO_ZOTERO("paper_cards_to_zotero"),
        NOTES_FOLDER_LINK("notes_folder_link"), PDF_SWITCH("pdf_switch"),
        STRUCTURE_LIST("structure_list"), STRUCTURE_OPEN("structure_open"),
        STICKY_HANDWRITING("sticky_handwriting")
    }

    // ----- import: archive / in-app package --------------------------------

    /** What kind of import was run. */
    enum class ImportKind(val wire: String) {
        ARCHIVE("archive"), PACKAGE("package")
    }

    /** How an import ended. */
    enum class ImportOutcome(val wire: String) {
        OK("ok"), PARTIAL("partial"), FAILED("failed"), CANCELLED("cancelled")
    }

    // ----- linked files -------------------------------------------------------

    /** Where a linked file came from. */
    enum class LinkedProvider(val wire: String) {
        DROPBOX("dropbox"), GDRIVE("gdrive"), ONEDRIVE("onedrive"),
        ICLOUD("icloud"), BOX("box"), LOCAL("local"), OTHER("other")
    }

    /** How a linked file was traced. */
    enum class LinkedVia(val wire: String) {
        RELATIVE("relative"), LEARNED("learned"), SUFFIX("suffix"), MANUAL("manual")
    }

    /** How resolving a linked file ended. */
    enum class LinkedOutcome(val wire: String) {
        OK("ok"), NOT_FOUND("not_found"), NO_BASE("no_base"),
        UNSAFE("unsafe"), NO_PERMISSION("no_permission"), UNREADABLE("unreadable")
    }

    // ----- notifications ----------------------------------------------------

    /** Which notification ask was answered. */
    enum class NotificationAsk(val wire: String) {
        TRIAL_START("trial_start"), DOWNLOAD("download"),
        REMINDERS("reminders"), READING_PLAN("reading_plan")
    }

    /** The answer to a permission ask. */
    enum class PermissionAnswer(val wire: String) {
        ALLOWED("allowed"), DENIED("denied"), PROVISIONAL("provisional");

        companion object {
            /**
             * of() only yields ALLOWED or DENIED. PROVISIONAL has to be named directly.
             */
            fun of(granted: Boolean): PermissionAnswer {
                if (granted) {
                    return ALLOWED
                }
                return DENIED
            }
        }
    }

    // ----- paywall -----------------------------------------------------------

    /** Which feature's gate was met. The enum is the fixed set, never text. */
    enum class PaywallGate(val wire: String) {
        /**
         * The gate is reported by its wire string only. A new gate needs its own constant, because
         * a call site has no way to pass free text.
         */
        READING_MODE("reading_mode"), TRANSLATION("translation"),
        ANNOTATE("annotate"), INK("ink"),
        SECOND_PAPER("second_paper"), DOWNLOAD("download"), SYNC("sync"),
        SPLIT("split"), THEMES_COLUMN("themes_column"),
        EXTRACT("extract"), SECTIONS("sections"),
        SIMILAR("similar"), CROSS_PAPER("cross_paper"),
        HANDWRITING_SEARCH("handwriting_search"),
        ADD_PDF("add_pdf"), LOCAL_IMPORT("local_import"),
        WATCH_FOLDER("watch_folder"),
        HISTORY_RESTORE("history_restore"), SEND_NOTES("send_notes"),
        ARCHIVE_IMPORT("archive_import"),
        MANUSCRIPT("manuscript"),
        SETTINGS("settings"), BANNER("banner"),
        TRIAL_EXPIRED("trial_expired"),
        NOTE_ORGANIZE("note_organize"), PAPER_CARDS("paper_cards"),
        THEME_SUGGESTIONS("theme_suggestions"),
        REMINDER("reminder"), TRIAL_ENDING("trial_ending"),
        STRUCTURES("structures"), FIRST_PAPER_READ("first_paper_read")
    }

    /** What was done on the paywall. */
    enum class PaywallAction(val wire: String) {
        START_TRIAL("start_trial"), BUY("buy"), RESTORE("restore"),
        CLOSE("close"), LATER("later"), LEARN_MORE("learn_more"),
        SIGN_IN_FIRST("sign_in_first")
    }

    /** A failed purchase: a fixed reason and an optional detail. */
    data class PurchaseFailure(
        val reason: PurchaseFailureReason,
        val detail: String? = null
    )

    // ----- pencil and ink -----------------------------------------------------

    /** Why handwriting recognition was not available. */
    enum class HandwritingUnavailable(val wire: String) {
        NO_ENGINE("no_engine"), LANGUAGE_MISSING("language_missing"),
        FAILED("failed")
    }

    /**
     * What a pencil gesture was set to do. The enum is the fixed set, so an
     * action can never carry text.
     */
    enum class PencilGesture(val wire: String) {
        ERASER("eraser"), PREVIOUS("previous"), PALETTE("palette")
    }

    // ----- owning the key -----------------------------------------------------

    /** How far the user got setting up their own key. */
    enum class OwnKeySetupStep(val wire: String) {
        STARTED("started"), AGREED("agreed"), PROVIDER("provider"),
        KEY_PAGE("key_page"), KEY("key"), FORMAT("format"),
        VERIFIED("verified"), FAILED("failed"),
        IN_USE("in_use"), STOPPED("stopped")
    }

    // ----- the onboarding sign-in screen -------------------------------------

    /** How the opening sign-in screen left. */
    enum class OnboardingSignIn(val wire: String) {
        SUCCESS("success"), FAILED("failed"),
        SKIPPED("skipped"), ALREADY_SIGNED_IN("already_signed_in"),
        DEMO("demo")
    }

    // ----- the Help and What's new layer --------------------------------------

    /** What the user did to a one-time tip to make it stay away. */
    enum class HintClose(val wire: String) {
        /**
         * Help.hintClosed sends this wire value as the "how" parameter, next to the hint id it was
         * given.
         */
        OK("ok"), OUTSIDE("outside"), USED("used"), WITHDRAWN("withdrawn")
    }

    /** Where the What's-new screen was opened from. */
    enum class WhatsNewVia(val wire: String) {
        /**
         * Help.whatsNewShown sends this as "via", with the release number as text. For example,
         * release 12 from LAUNCH gives "12" and "launch".
         */
        LAUNCH("launch"), SETTINGS("settings")
    }

    /** Builds the help events as an event name and its parameters. */
    object Help {
        /** A one-time tip was shown. */
        fun hintShown(hint: String): Pair<String, Map<String, String>> =
            "Help.hintShown" to mapOf("hint" to hint)

        /** The tip left, and how. */
        fun hintClosed(hint: String, how: HintClose): Pair<String, Map<String, String>> =
            "Help.hintClosed" to mapOf("hint" to hint, "how" to how.wire)

        /** The reading tips were turned on or off. */
        fun hintsToggled(on: Boolean): Pair<String, Map<String, String>> =
            "Help.hintsToggled" to mapOf("on" to on.toString())

        /** The What's-new screen was shown for a release. */
        fun whatsNewShown(release: Int, via: WhatsNewVia): Pair<String, Map<String, String>> =
            "Help.whatsNewShown" to mapOf("release" to release.toString(), "via" to via.wire)

        /** A What's-new card's link was opened. */
        fun whatsNewCardOpened(card: String): Pair<String, Map<String, String>> =
            "Help.whatsNewCardOpened" to mapOf("card" to card)

        /**
         * An FAQ question was expanded.
         *
         * @param item which question.
         */
        fun faqOpened(item: String): Pair<String, Map<String, String>> =
            "Help.faqOpened" to mapOf("item" to item)

        /** The fixed-icon legend was opened. */
        fun iconLegendOpened(): Pair<String, Map<String, String>> =
            "Help.iconLegendOpened" to emptyMap()

        /**
         * An in-app guide was opened.
         *
         * @param slug which guide, by its slug.
         */
        fun guideOpened(slug: String): Pair<String, Map<String, String>> =
            "Help.guideOpened" to mapOf("slug" to slug)
    }

}
