/*
 * Builds links from the in-app guide to pages on the website and decides which guide sections to
 * offer. A link is made from the site base, a language path prefix, the section slug, the edition
 * and platform as query parameters, and an optional topic anchor as the fragment. The Locale
 * overload first turns the locale into a site language through siteLang, and langPath then turns
 * that into a prefix. CONTRACT lists each section's topic anchors for isListed. GATES and
 * NEEDS_LIBRARY_ACCOUNT feed Offered.shows, which hides sections whose feature or library account
 * is not offered.
 */
package com.bradania.zotero.help

import com.bradania.zotero.util.ChineseScript
import java.util.Locale

/**
 * Links from the in-app How-to Guide to the matching pages of the website,
 * and the list of guide sections and topics those pages expose.
 */
object Guide {

    /**
     * Edition values are copied unchanged into the edition query parameter of every link built by
     * url.
     */
    const val EDITION_MENDELEY = "mendeley"
    const val EDITION_ZOTERO = "zotero"

    /**
     * Not read anywhere in this object.
     */
    const val LIVE = true

    /**
     * Platform values are copied unchanged into the platform query parameter, so they must be
     * lowercase and contain no characters that would need URL encoding.
     */
    const val PLATFORM_ANDROID = "android"
    const val PLATFORM_IPAD = "ipad"
    const val PLATFORM_MAC = "mac"
    const val PLATFORM_WINDOWS = "windows"

    /**
     * Has no trailing slash, because both the language prefix and "/guide/" begin with their own
     * slash.
     */
    const val SITE = "https://reader-guide.example"

    /**
     * Site language tags and their path prefixes. Languages not listed here
     * (English included) use the site root.
     */
    private val PATHS: Map<String, String> = mapOf(
        "ja" to "/ja",
        "zh-Hans" to "/zh-hans", "zh-Hant" to "/zh-hant",
        "ko" to "/ko", "de" to "/de", "fr" to "/fr", "es" to "/es", "it" to "/it",
        "pt" to "/pt", "nl" to "/nl", "sv" to "/sv", "da" to "/da", "no" to "/no",
        "pl" to "/pl", "ru" to "/ru", "tr" to "/tr", "id" to "/id", "hi" to "/hi",
        "ar" to "/ar"
    )

    /** Topic anchors exposed by each guide section. */
    val CONTRACT = mapOf(
        "getting-started" to setOf("first-screen", "terms", "choose", "sample", "android-home", "statistics", "next"),
        "accounts" to setOf("sign-in", "manage", "add-account", "switch", "sign-out", "purchase", "problems"),
        "trial-and-purchase" to setOf("overview", "where", "trial", "buy", "restore", "other-accounts", "after-trial", "refund"),
        "whats-new" to setOf("apple", "windows", "android"),
        "library" to setOf("layout", "filter", "search", "open", "row-menu", "select", "organize"),
        "library-sync" to setOf("sync", "offline", "annotations", "differences"),
        "downloads" to setOf("download", "bulk", "offline", "remove", "notifications", "zotero-files"),
        "add-pdf" to setOf("add", "duplicate", "other-ways", "zotero"),
        "local-pdf" to setOf("open", "reopen", "notes"),
        "webdav" to setOf("what", "zotero-set-up", "zotero-open", "zotero-add", "groups", "mendeley-set-up", "mendeley-browse", "app-password", "privacy", "problems"),
        "linked-files" to setOf("what", "base-folder", "open", "locate", "notes", "problems"),
        "watched-folder" to setOf("set-up", "when", "rename", "rename-file", "stop"),
        "reader" to setOf("layout", "turn-pages", "zoom", "go-to-page", "page-flow", "outline", "bookmarks", "small-screens"),
        "toolbar" to setOf("open", "reorder", "presets"),
        "reading-mode" to setOf(
            "open", "figures", "select", "view", "bookmarks", "menus",
            "handwriting",
            "problems", "formulas",
            "endnotes",
            "text-size",
            "structure"
        ),
        "translation" to setOf("start", "languages", "reading", "tools", "intact", "math", "save", "own-key", "pc-host", "pc-client", "away", "away-device", "find-pc", "requirements"),
        "two-panes" to setOf("open", "other-paper", "active-pane", "arrangement", "reorder", "resize", "return", "limits"),
        "open-papers" to setOf("open", "switch", "manage", "limit"),
        "figure-panel" to setOf("open", "choose", "zoom", "problems", "structures"),
        "citations" to setOf("show", "card", "figures", "limits"),
        "ocr" to setOf("availability", "how", "highlight", "windows-settings", "windows-languages", "cache", "limits"),
        "highlights" to setOf("text", "colors", "area", "hl-pen", "edit"),
        "sticky-notes" to setOf("add", "edit", "multiple-panels", "highlight-notes", "find"),
        "handwriting" to setOf("start", "pen", "eraser", "apple-pencil", "stylus-only", "default", "sync"),
        "zotero-annotations" to setOf("where", "text", "image", "comments", "translate", "sync"),
        "annotation-sync" to setOf("auto", "sync-now", "status", "unsent", "conflicts", "new-version", "zotero-groups"),
        "handwriting-sync" to setOf("where", "settings", "steps", "problems"),
        "history" to setOf("undo", "history", "restore"),
        "search" to setOf("in-paper", "library", "across-papers", "index"),
        "handwriting-search" to setOf("setup", "find", "scope", "windows-language"),
        "similar-passages" to setOf("find", "index", "multilingual", "notes"),
        "research-themes" to setOf("open", "send", "outline", "export", "related-passages", "folder"),
        "ai-organize" to setOf("run", "headings-only", "theme", "model"),
        "manuscript" to setOf("open", "formats", "password", "notes"),
        "copy-and-cite" to setOf("copy-with-page", "bibtex", "citation-key-format", "key"),
        "notes-folder" to setOf("setup", "files", "links", "themes", "problems"),
        "extract-figures-tables" to setOf("one-paper", "one-figure", "batch", "output", "resolution", "complete-figures"),
        "compare-sections" to setOf("make", "output", "notes"),
        "paper-cards" to setOf("make", "table", "one-paper", "checked", "output", "zotero-notes", "devices", "auto", "model"),
        "export" to setOf("export", "formats", "send-notes"),
        "archive" to setOf("export", "import", "one-paper", "move"),
        "icloud-backup" to setOf("setup", "handwriting", "restore", "reading-status", "notes"),
        "keyboard-shortcuts" to setOf("see-list", "defaults", "change", "mouse-buttons", "android"),
        "mouse" to setOf("right-click", "wheel", "side-buttons", "drag"),
        "touch-and-pen" to setOf("gestures", "pencil", "stylus", "eink", "left-handed", "windows"),
        "icons" to setOf("in-app", "ipad-library", "ipad-reader", "ipad-reading-mode", "windows-library", "windows-reader", "windows-reading-mode", "android-library", "android-reader", "android-reading-mode", "compare"),
        "settings" to setOf("open", "ipad-mac", "windows", "android", "language", "appearance", "device-role"),
        "ai-settings" to setOf("where", "model", "own-key", "sent", "per-paper", "stop", "problems"),
        "ai-key" to setOf("what", "cost", "openai", "gemini", "deepseek", "key-safety", "problems"),
        "troubleshooting" to setOf("missing-paper", "zotero-file", "annotations", "handwriting", "rebuild-index", "structure-cache", "sync-paused", "diagnostics", "contact"),
        "updates" to setOf("notice", "required", "where", "whats-new"),
        "privacy" to setOf("on-device", "mendeley-zotero", "bradania-server", "statistics", "own-key", "you-send", "policy"),
        "faq" to setOf("start-library", "cant-find-paper", "sync-library", "organize-library", "add-pdf", "pdf-without-signin", "file-not-synced", "webdav", "linked-files", "reading", "reading-mode", "reading-mode-handwriting", "two-panes", "switch-papers", "figure-beside-text", "citation", "scanned-pdf", "annotating", "highlights", "sticky-notes", "handwriting", "zotero-text-image", "handwriting-not-showing", "annotations-not-sent", "undo", "finding-writing", "search-all-papers", "search-handwriting", "research-themes", "manuscript", "copy-with-citation", "obsidian", "figures-tables-compare", "similar-passages", "data-purchase", "after-trial", "purchase-other-device", "move-backup", "several-accounts", "keyboard-shortcuts", "icons", "data", "contact", "device-role")
    )

    /** Sections whose whole content stands behind one feature gate. */
    val GATES = mapOf(
        "translation" to Gate.TRANSLATION,
        "ai-organize" to Gate.AI,
        "paper-cards" to Gate.AI,
        "ai-settings" to Gate.OWN_KEY,
        "ai-key" to Gate.OWN_KEY
    )

    /** Sections hidden while the user has no library account. */
    val NEEDS_LIBRARY_ACCOUNT = setOf(
        "accounts", "library-sync", "downloads", "add-pdf", "webdav",
        "linked-files", "watched-folder", "zotero-annotations", "annotation-sync",
        "handwriting-sync"
    )

    /**
     * Each section appears in GATES at most once, so it stands behind a single gate, and
     * Offered.shows checks only the matching flag.
     */
    enum class Gate { TRANSLATION, AI, OWN_KEY }

    /**
     * A section counts as listed only if its slug is a key of CONTRACT. A null anchor stands for
     * the whole section, so isListed("ocr", null) is true, isListed("ocr", "cache") is true,
     * isListed("ocr", "foo") is false, and isListed("unknown", null) is false.
     */
    fun isListed(slug: String, anchor: String?): Boolean {
        // An unknown slug returns false before the anchor is checked, even when the anchor is
        // null.
        val topics = CONTRACT[slug] ?: return false
        // The anchor must match a topic exactly, including case; this check does not trim or
        // lowercase it.
        return anchor == null || anchor in topics
    }

    /**
     * Link to the guide on the website: the guide index when [slug] is null,
     * otherwise the section page, scrolled to [anchor] when given.
     */
    fun url(
        slug: String?,
        anchor: String?,
        siteLang: String?,
        edition: String,
        platform: String
    ): String = SITE + langPath(siteLang) +
        (if (slug == null) "/guide/" else "/guide/$slug/") +
        "?edition=$edition&platform=$platform" +
        (anchor?.let { "#$it" } ?: "")

    /**
     * The site path prefix for a site language. An empty string means the
     * site root, used for English and any language the site does not carry.
     */
    fun langPath(siteLang: String?): String = PATHS[siteLang].orEmpty()

    /**
     * Turns the locale into a site language with siteLang and passes it to the string overload. A
     * language the site does not carry becomes null there, so langPath falls back to the site
     * root. For example, a Norwegian Bokmål locale with slug "ocr" and anchor "cache" gives SITE +
     * "/no/guide/ocr/?edition=<edition>&platform=<platform>#cache". The fragment comes after the
     * query, so the parameters stay part of the request and the page scrolls to the anchor.
     */
    fun url(
        slug: String?,
        anchor: String?,
        locale: Locale,
        edition: String,
        platform: String
    ): String = url(slug, anchor, siteLang(locale), edition, platform)

    /**
     * Maps an Android locale to the site language tag that [langPath] expects,
     * or null when the site does not carry that language.
     */
    fun siteLang(locale: Locale): String? = when (val code = locale.language.lowercase()) {
        // Java's legacy code for Indonesian.
        "in" -> "id"
        // Both Norwegian tags map to one site language.
        "nb", "nn" -> "no"
        "zh" -> if (ChineseScript.of(locale) == ChineseScript.HANT) "zh-Hant" else "zh-Hans"
        else -> code
    }.takeIf { it in PATHS }

    /** Which gated parts of the guide are offered; everything by default. */
    data class Offered(
        val translation: Boolean = true,
        val ai: Boolean = true,
        val ownKey: Boolean = true,
        val libraryAccount: Boolean = true
    ) {
        /**
         * A section's gate, if it has one, is checked first. A gated section therefore depends
         * only on its feature flag and never on libraryAccount. Any slug with no gate that is also
         * missing from NEEDS_LIBRARY_ACCOUNT, including slugs that are not in CONTRACT, returns
         * true.
         */
        fun shows(slug: String): Boolean = when (GATES[slug]) {
            // For example, Offered(translation = false).shows("translation") is false.
            Gate.TRANSLATION -> translation
            // Covers both "ai-organize" and "paper-cards", so one flag hides both sections, for
            // example Offered(ai = false).shows("paper-cards") is false.
            Gate.AI -> ai
            // Covers both "ai-settings" and "ai-key".
            Gate.OWN_KEY -> ownKey
            // With libraryAccount = false, "webdav" gives false || false, which is false, so the
            // section is hidden. "reader" gives false || true, which is true, so it is shown. With
            // libraryAccount = true, every section without a gate is shown.
            null -> libraryAccount || slug !in NEEDS_LIBRARY_ACCOUNT
        }

        companion object {
            /**
             * Keeps every flag at its default of true, so shows returns true for every slug.
             */
            val EVERYTHING = Offered()
        }
    }
}
