/*
 * Resolves the citation keys a note cites to formatted references for one citation style, and
 * renders in-text citations and a reference list from them. An instance holds the style, the cited
 * keys in citation order and a map from key to FormattedReference. The numbering, list order,
 * entries and unresolved keys are rebuilt from these on every access. citation turns one bracketed
 * cluster into styled text; styled and replacingClusters scan text for clusters and splice those
 * citations in. load builds an instance through a suspending CitationFormatSource, and device
 * builds one from CiteRecord values formatted by DeviceCitationSource.
 */
package com.bradania.zotero.cite.styles

import java.text.Normalizer
import java.util.LinkedHashMap

data class ThemeCitations(
    val style: CitationStyle,
    val citedKeys: List<String>,
    val references: Map<String, FormattedReference>,
    val keepKeys: Boolean = false,
) {
    val numbers: Map<String, Int>
        get() {
            val assigned = LinkedHashMap<String, Int>()
            for (key in citedKeys) {
                // Numbers follow first citation and skip keys without a reference, so the numbers
                // have no gaps. For example, citedKeys [b, a, b, x] with x unresolved gives b=1
                // and a=2.
                if (references[key] != null && assigned[key] == null) assigned[key] = assigned.size + 1
            }
            return assigned
        }

    val listedKeys: List<String>
        get() {
            val ordered = citedKeys.filter { references[it] != null }.distinct()
            if (style.isNumeric) return ordered
            // Non-numeric styles sort by the folded plain entry text, and a key with no entry
            // sorts as an empty string.
            return ordered.sortedWith { first, second ->
                fold(references[first]?.entry?.plain.orEmpty())
                    .compareTo(fold(references[second]?.entry?.plain.orEmpty()))
            }
        }

    val entries: List<StyledText>
        get() {
            // Read once, because the getter builds a new map on each access.
            val assigned = numbers
            return listedKeys.mapNotNull { key ->
                references[key]?.entry?.let { CiteFormatter.numbered(it, assigned[key] ?: 0, style) }
            }
        }

    /**
     * Keys with no reference, deduplicated and kept in citation order.
     */
    val unresolvedKeys: List<String> get() = citedKeys.filter { references[it] == null }.distinct()

    /** Citation for one `[@key]` cluster, or null when any of its items doesn't parse or resolve. */
    fun citation(cluster: String): StyledText? {
        // Brackets are stripped only when both are present; otherwise the whole string is parsed
        // as the inner text.
        val inner = if (cluster.startsWith("[") && cluster.endsWith("]")) {
            cluster.substring(1, cluster.length - 1)
        } else {
            cluster
        }
        val items = mutableListOf<Pair<String, CiteLocator?>>()
        for (part in inner.split(";")) {
            // A single part that fails ITEM or names an unknown key makes the whole cluster return
            // null, so callers leave it as literal text.
            val match = ITEM.find(part) ?: return null
            // For example, "@smith2020., p. 5" matches "smith2020." as the key, because ITEM
            // allows dots in keys, and "p. 5" as the locator; the trim then gives smith2020.
            val key = match.groupValues[1].trimEnd('.', ',')
            if (references[key] == null) return null
            items += key to match.groups[2]?.let { CiteLocator.parse(it.value) }
        }
        if (items.isEmpty()) return null

        val assigned = numbers
        val parts = items.map { (key, locator) ->
            if (style.isNumeric) {
                CiteLocatorRule.apply(locator, CiteFormatter.numberCitation(assigned[key] ?: 0, style), style)
            } else {
                CiteLocatorRule.apply(locator, references[key]?.citation ?: StyledText(), style)
            }
        }
        if (parts.size == 1) return parts[0]
        if (!style.isNumeric) return merge(parts)

        // With any locator each number keeps its own; otherwise all numbers go
        // into a single numeric citation.
        return if (items.any { it.second != null }) {
            merge(parts)
        } else {
            CiteFormatter.numberCitation(items.mapNotNull { assigned[it.first] }, style)
        }
    }

    /** `text` with every resolvable `[@key]` cluster replaced by its citation. */
    fun styled(text: String): StyledText {
        var result = StyledText()
        var cursor = 0
        for (match in CLUSTER.findAll(text)) {
            // An unresolvable cluster does not move the cursor, so its raw text is copied along
            // with the next slice.
            val citation = citation(match.value) ?: continue
            result = result + text.substring(cursor, match.range.first) + citation
            cursor = match.range.last + 1
        }
        return result + text.substring(cursor)
    }

    /** The note markdown with each resolvable cluster replaced by its citation text. */
    fun replacingClusters(markdown: String): String {
        // With keepKeys set, the clusters stay as written.
        if (keepKeys) return markdown
        val output = StringBuilder()
        var cursor = 0
        for (match in CLUSTER.findAll(markdown)) {
            val citation = citation(match.value) ?: continue
            output.append(markdown, cursor, match.range.first)
            output.append(citation.markdown)
            cursor = match.range.last + 1
        }
        output.append(markdown, cursor, markdown.length)
        return output.toString()
    }

    /**
     * Markdown for the reference list, followed by the unresolved keys as `[@key]` items.
     */
    fun markdownReferenceList(): String {
        val entries = entries.map { it.markdown }
        val unresolved = unresolvedKeys.map { "- [@$it]" }
        val sections = mutableListOf<String>()
        if (entries.isNotEmpty()) {
            sections += when (style) {
                CitationStyle.IEEE -> entries.joinToString("\n\n")
                CitationStyle.VANCOUVER, CitationStyle.NATURE -> entries.joinToString("\n")
                else -> entries.joinToString("\n") { "- $it" }
            }
        }
        if (unresolved.isNotEmpty()) sections += unresolved.joinToString("\n")
        // Numeric styles put a blank line between the entries and the unresolved keys.
        return sections.joinToString(if (style.isNumeric) "\n\n" else "\n")
    }

    companion object {
        /**
         * Group 1 is the key after @; the optional group 2 is everything after the first comma,
         * trimmed.
         */
        private val ITEM = Regex("""^\s*@([A-Za-z0-9_:.\-]+)\s*(?:,\s*(.*?))?\s*$""")

        /** Sort key: accents stripped, lower-cased. */
        private fun fold(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace("\\p{Mn}+".toRegex(), "")
                .lowercase()

        /** Joins several citations: when all are parenthetical they merge as
         * "(A; B)"; otherwise they are joined with ", ". */
        private fun merge(citations: List<StyledText>): StyledText {
            // For example, "(Smith 2020)" and "(Lee 2019)" become "(Smith 2020; Lee 2019)": every
            // citation but the first loses its opening character, and every citation but the last
            // loses its closing character.
            val allParenthetical = citations.all { it.plain.startsWith("(") && it.plain.endsWith(")") }
            return if (allParenthetical) {
                var joined = StyledText()
                for ((index, citation) in citations.withIndex()) {
                    val trimmed = citation.runs.toMutableList()
                    // Only the first run loses its first character and only the last run loses its
                    // last character, so the characters dropped are the ones in those runs.
                    if (index > 0 && trimmed.isNotEmpty()) trimmed[0] = trimmed[0].copy(text = trimmed[0].text.drop(1))
                    if (index < citations.size - 1 && trimmed.isNotEmpty()) {
                        val i = trimmed.size - 1
                        trimmed[i] = trimmed[i].copy(text = trimmed[i].text.dropLast(1))
                    }
                    if (index > 0) joined += "; "
                    joined += StyledText(trimmed)
                }
                joined
            } else {
                citations.reduce { acc, next -> acc + StyledText(", ") + next }
            }
        }

        suspend fun load(
            citedKeys: List<String>,
            requests: Map<String, CiteRequest>,
            style: CitationStyle,
            keepKeys: Boolean = false,
            source: CitationFormatSource,
        ): ThemeCitations {
            // Nothing is requested when no key is cited or no request exists.
            val formatted = if (citedKeys.isEmpty() || requests.isEmpty()) emptyMap() else {
                // Requests that share a resultKey are formatted once. Each key is then mapped back
                // through its resultKey below.
                val unique = requests.values.distinctBy { it.resultKey }
                source.references(unique, style)
            }
            val references = LinkedHashMap<String, FormattedReference>()
            for ((key, request) in requests) {
                // A key whose result is missing from the returned map gets no reference, which
                // leaves it unresolved.
                formatted[request.resultKey]?.let { references[key] = it }
            }
            return ThemeCitations(style, citedKeys, references, keepKeys)
        }

        fun device(
            citedKeys: List<String>,
            records: Map<String, CiteRecord>,
            style: CitationStyle,
            keepKeys: Boolean = false,
        ): ThemeCitations {
            val references = LinkedHashMap<String, FormattedReference>()
            for ((key, record) in records) {
                // Every record is formatted, whether or not its key is cited.
                references[key] = DeviceCitationSource.format(CiteItemRecord.item(record, key), style)
            }
            return ThemeCitations(
                style = style,
                citedKeys = citedKeys,
                references = references,
                keepKeys = keepKeys,
            )
        }

        /** A bracketed cluster containing at least one `@`. */
        private val CLUSTER = Regex("""\[[^\[\]]*@[^\[\]]*\]""")
    }
}
