package com.bradania.zotero.cite.styles

/**
 * Per-context CSL `<name-part>` / `<names>` formatting options — what [CiteNames] needs to lay
 * out a list of names.
 */
data class CiteNameStyle(
    /** `name-form="short"`: render the family name only. */
    val short: Boolean = false,
    /** `name-as-sort-order`: which names render family-first (none, only the first, or all). */
    val inverted: Inversion = Inversion.NONE,
    /**
     * `initialize-with`: a terminator inserted after each initial (`"."` → `"L."`, `". "` →
     * `"L. M."`). null keeps names fully spelled.
     */
    val initialize: String? = null,
    /** `initialize-with-hyphen`; `false` replaces the hyphen in double-barreled given names by a space. */
    val hyphenInitials: Boolean = true,
    /** `sort-separator` between a family-first name's parts (default ", "). */
    val sortSeparator: String = ", ",
    /** `delimiter` between names in a list (default ", "). */
    val delimiter: String = ", ",
    /** `and`: rendered before the last name ("symbol" `&`, "text" `and`). null → plain delimiter. */
    val and: String? = null,
    /** `delimiter-precedes-last` — when a delimiter precedes the final name joiner. */
    val delimiterPrecedesLast: Precedes = Precedes.CONTEXTUAL,
    /** `et-al-min`. When the name count reaches it, the list truncates. */
    val etAlMin: Int? = null,
    /** `et-al-use-first` — how many leading names to render when truncating. */
    val etAlUseFirst: Int = 1,
    /** `et-al-use-last` — render the final name after the truncated list. */
    val etAlUseLast: Boolean = false,
    /** `et-al-term` (e.g. "et al."). */
    val etAl: String = "",
    /** `et-al-font-style` italic. */
    val etAlItalic: Boolean = false,
    /** `delimiter-precedes-et-al`. */
    val delimiterPrecedesEtAl: Precedes = Precedes.CONTEXTUAL,
    /** Uppercases family names (and literal names with Latin-like letters). */
    val uppercaseFamily: Boolean = false,
) {
    enum class Inversion { NONE, FIRST, ALL }
    enum class Precedes { CONTEXTUAL, ALWAYS, NEVER }
}
