package com.bradania.zotero.linked

import java.text.Normalizer

/**
 * Resolves linked attachment paths against a base directory. A pure
 * algorithm over an injectable [DirectoryLister]: the candidate returned
 * is a base-relative child path, never an opened file. Single names are
 * matched under three keys in turn -- exact, NFC, and NFC plus
 * lowercase -- and the first child matching under a key wins.
 */
object LinkedPathResolver {

    const val PREFIX = "attachments:"

    /** A (from -> to) repair rule. */
    data class Rule(val from: String, val to: String) {
        /**
         * Prints only the two lengths, never the path text.
         */
        override fun toString() = "Rule(${from.length}, ${to.length})"
    }

    /** How a candidate was reached. `suffix` is the stale-prefix derivation. */
    enum class Via(val wire: String) {
        RELATIVE("relative"),
        LEARNED("learned"),
        SUFFIX("suffix"),
    }

    /** Explicit failure kinds. */
    enum class Failure(val wire: String) {
        NO_BASE("no_base"),
        INVALID("invalid"),
        UNSAFE("unsafe"),
        NOT_FOUND("not_found"),
    }

    sealed class Resolution {
        /** A confined child path; [learn] is the rule to (optionally) remember when re-rooted. */
        class Found(val path: String, val via: Via, val learn: Rule?) : Resolution() {
            /**
             * Omits the path, so only the route and whether a rule is offered appear.
             */
            override fun toString() = "Found(${via.wire}${if (learn != null) ", learns" else ""})"
        }

        class Failed(val failure: Failure) : Resolution() {
            override fun toString() = "Failed(${failure.wire})"
        }
    }

    /**
     * Checks run in order: no base, empty path, prefixed or rooted form, unsafe components; only
     * then is any directory listed.
     */
    fun resolve(path: String, base: DirectoryLister?, learned: List<Rule>): Resolution {
        if (base == null) return Resolution.Failed(Failure.NO_BASE)
        if (path.isEmpty()) return Resolution.Failed(Failure.INVALID)
        val walker = Walker(base)
        // Longest prefix first: code-point length descending; the stable
        // sort keeps equal-length rules in input order.
        val orderedRules = learned.sortedByDescending { it.from.codePointCount(0, it.from.length) }

        // Prefixed paths are base-relative and never yield a suffix rule; every Found from this
        // branch carries no rule.
        if (path.startsWith(PREFIX)) {
            val relative = path.substring(PREFIX.length)
            if (isUnsafe(relative)) return Resolution.Failed(Failure.UNSAFE)
            val offsets = components(relative)
            val names = offsets.map { it.first }
            walker.walk(names)?.let { return Resolution.Found(it, Via.RELATIVE, null) }
            // Learned rules see the whole string, prefix included.
            return resolveViaLearned(orderedRules, path, walker) ?: Resolution.Failed(Failure.NOT_FOUND)
        }

        // A path neither prefixed nor rooted is invalid.
        val rootLength = rootLength(path) ?: return Resolution.Failed(Failure.INVALID)
        val relative = path.substring(rootLength)
        if (isUnsafe(relative)) return Resolution.Failed(Failure.UNSAFE)

        // A learned rule that walks to a file wins over suffix derivation.
        resolveViaLearned(orderedRules, path, walker)?.let { return it }

        // Suffix derivation: try the longest trailing run of components
        // first as children of the base, down to the last component alone.
        val absolute = path.substring(rootLength)
        // Offsets are shifted into full-path coordinates, e.g. `C:\a\f.pdf` puts `a` at 3.
        val offsets = components(absolute).map { off -> off.first to (off.second + rootLength) }
        val count = offsets.size
        for (m in count downTo 1) {
            val suffix = offsets.subList(count - m, count).map { it.first }
            val full = walker.walk(suffix)
            if (full != null) {
                // E.g. `/old/docs/a/f.pdf` with `a/f.pdf` under the base: `a` starts at 10, so the
                // prefix is `/old/docs/`, separator included.
                val prefix = path.substring(0, offsets[count - m].second)
                // The stale prefix maps onto the base root itself.
                return Resolution.Found(full, Via.SUFFIX, Rule(prefix, ""))
            }
        }
        return Resolution.Failed(Failure.NOT_FOUND)
    }

    /**
     * Derives a rule from [path] and the base-relative [located] path by
     * matching their trailing components case-insensitively; null when
     * not even the last component matches.
     */
    fun locate(path: String, located: String): Rule? {
        val offsets: List<Pair<String, Int>>
        if (path.startsWith(PREFIX)) {
            val relative = path.substring(PREFIX.length)
            offsets = components(relative).map { it.first to (it.second + PREFIX.length) }
        } else {
            // A path with no recognised root is split from its first character.
            val rootLength = rootLength(path) ?: 0
            val absolute = path.substring(rootLength)
            offsets = components(absolute).map { it.first to (it.second + rootLength) }
        }
        val locatedNames = located.split("/")
        var tail = 0
        while (tail < offsets.size && tail < locatedNames.size) {
            val pathCS = offsets[offsets.size - 1 - tail].first
            val locatedCS = locatedNames[locatedNames.size - 1 - tail]
            // Trailing components compare under NFC plus lowercase, so case or normalization
            // differences still match.
            if (fold(pathCS) != fold(locatedCS)) break
            tail++
        }
        if (tail == 0) return null
        // E.g. `/old/docs/a/f.pdf` and `new/a/f.pdf` match two components; boundary 10 gives
        // Rule(`/old/docs/`, `new/`).
        val boundary = offsets[offsets.size - tail].second
        val prefix = path.substring(0, boundary)
        // Each remaining name gets a trailing `/`; when every located name matched, this is empty
        // and maps onto the base root.
        val parent = locatedNames.subList(0, locatedNames.size - tail).joinToString("") { "$it/" }
        return Rule(prefix, parent)
    }

    // ---------------------------------------------------------------

    private fun resolveViaLearned(
        orderedRules: List<Rule>,
        pathCS: String,
        walker: Walker,
    ): Resolution.Found? {
        for (rule in orderedRules) {
            // Counted in code points, so the observed prefix never ends inside a surrogate pair.
            val ruleLength = rule.from.codePointCount(0, rule.from.length)
            val observed = codePointPrefix(pathCS, ruleLength)
            // Drive or UNC rules compare lowercased; any other rule must match exactly. The match
            // need not end at a separator.
            val hit = if (isWindowsStyle(rule.from))
                observed.lowercase() == rule.from.lowercase()
            else
                observed == rule.from   // byte-opaque equality
            if (hit) {
                // Cut at the UTF-16 length of the observed prefix, not the code-point count.
                val remainder = pathCS.substring(observed.length)
                val remainderNames = components(remainder).map { it.first }
                val toNames = components(rule.to).map { it.first }
                val childNames = toNames + remainderNames
                // A rule that matches but does not walk to a file falls through to the next,
                // shorter rule.
                walker.walk(childNames)?.let { return Resolution.Found(it, Via.LEARNED, null) }
            }
        }
        return null
    }

    /**
     * All components with their UTF-16 start offsets: non-separator runs
     * (`[^/\\]+`), `.` elided, `..` kept so containment can be checked.
     */
    private fun components(path: String): List<Pair<String, Int>> =
        COMPONENT.findAll(path)
            .filter { it.value != "." }   // `.` elision
            .map { it.value to it.range.first }
            .toList()

    /** Length of the absolute-path root; null when the path is not absolute. */
    private fun rootLength(path: String): Int? = when {
        // `\\host\share\` UNC prefix; a bare share with nothing after it is invalid.
        path.startsWith("\\\\") -> UNC_ROOT.find(path)?.value?.length
        WIN_DRIVE.containsMatchIn(path) -> 3        // `X:/` or `X:\`
        path.startsWith("/") -> 1                   // leading separator
        else -> null
    }

    private fun isWindowsStyle(path: String): Boolean =
        path.startsWith("\\\\") || WIN_DRIVE.containsMatchIn(path)

    private fun isUnsafe(relative: String): Boolean {
        // A NUL character or any `..` component is unsafe.
        if ('\u0000' in relative) return true
        // Only `..` counts here, because components already dropped `.`.
        return components(relative).any { it.first == ".." }
    }

    /**
     * The UTF-16 prefix spanning [n] code points, never splitting a
     * surrogate pair.
     */
    private fun codePointPrefix(s: String, n: Int): String {
        // Capped at the string's code-point count, so a rule longer than the path yields the whole
        // path instead of throwing.
        val length = s.offsetByCodePoints(0, n.coerceAtMost(s.codePointCount(0, s.length)))
        return s.substring(0, length)
    }

    /** NFC normalization. */
    private fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

    /** NFC plus lowercase. */
    private fun fold(s: String): String = nfc(s).lowercase()

    // -- the single-name three-key matching rule -----------
    private val KEYS: List<(String) -> String> = listOf(
        { it },                    // exact
        { nfc(it) },               // NFC
        { fold(it) },              // NFC + lowercase
    )

    /**
     * Lazily-populated directory listings keyed by the joined path,
     * sorted code-point ascending by name, with the [DirectoryLister]
     * called at most once per directory per walker.
     */
    private class Walker(private val lister: DirectoryLister) {
        private val listings = HashMap<String, List<DirectoryLister.Child>?>()

        private fun children(directory: String): List<DirectoryLister.Child>? {
            // containsKey rather than a null check, so a cached null for an unlistable directory
            // is not listed again.
            if (!listings.containsKey(directory)) {
                // Code-point ascending by name; an unlistable directory is cached as null.
                listings[directory] = lister.list(directory)
                    ?.sortedWith(compareBy(CODE_POINT_ORDER) { it.name })
            }
            return listings[directory]
        }

        private fun match(directory: String, name: String): DirectoryLister.Child? {
            val list = children(directory) ?: return null   // unlistable: nothing matches
            // Each key is applied to both sides; every child is tried under the exact key before
            // any NFC or folded match.
            for (key in KEYS) {
                val wanted = key(name)
                // When several children match under one key, the sort makes the lowest code-point
                // name win whatever order the lister returned.
                val found = list.firstOrNull { key(it.name) == wanted }
                if (found != null) return found
            }
            return null
        }

        /** Walks components; the joined child path under its EXACT on-disk name, or null (not-found). */
        fun walk(components: List<String>): String? {
            var path = ""      // base-relative, ORIGINAL case, `/`-joined
            var current: DirectoryLister.Child? = null
            for (name in components) {
                // A file met before the last component ends the walk.
                if (current != null && !current.isDirectory) return null
                current = match(path, name)
                if (current == null) return null
                // The path records on-disk names, not the requested spelling.
                path = if (path.isEmpty()) current.name else "$path/${current.name}"
            }
            // The final component must be a file, not a directory.
            return if (current == null || current.isDirectory) null else path
        }
    }

    private val COMPONENT = Regex("[^/\\\\]+")
    private val WIN_DRIVE = Regex("^[A-Za-z]:[\\\\/]")
    /**
     * Host and share must each be followed by a separator; `\\srv\share\a.pdf` gives root length
     * 12.
     */
    private val UNC_ROOT = Regex("^\\\\\\\\[^\\\\/]+[\\\\/][^\\\\/]+[\\\\/]")

    /** Code-point (binary) ordering of strings. */
    val CODE_POINT_ORDER: Comparator<String> = Comparator { a, b ->
        var i = 0
        var j = 0
        // Compares code points, not UTF-16 units, so a supplementary character sorts after every
        // BMP character.
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return@Comparator ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        (a.length - i).compareTo(b.length - j)
    }
}
