package com.bradania.zotero.reading

import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Detects mentions of deposited structures in a document's text blocks:
 * PDB codes, UniProt accessions (resolved as AlphaFold models) and EMDB
 * entries, each placed at the first block in reading order that mentions it.
 */
data class StructureMention(
    val kind: Kind,
    val id: String,
    val blockId: String,
    val page: Int,
    val isCaption: Boolean,
) {
    /** A block reduced to what structure-mention detection needs. */
    data class Block(
        val id: String,
        val kind: String,
        val text: String,
        val page: Int,
        val readingOrder: Int = Int.MAX_VALUE,
    )

    enum class Kind(
        val wire: String,
        val label: String,
    ) {
        PDB("pdb", "PDB"),
        ALPHAFOLD("alphafold", "AlphaFold"),
        EMDB("emdb", "EMDB");

        companion object {
            /**
             * Returns null for an unknown wire name.
             */
            fun of(wire: String) = entries.firstOrNull { it.wire == wire }
        }
    }

    /** One match in running text. */
    data class Hit(
        val kind: Kind,
        val id: String,
    )

    companion object {
        // Invisible characters dropped from the text before matching: the soft
        // hyphen and the combining grapheme joiner (U+034F).
        private const val SOFT_HYPHEN = '\u00ad'
        private const val COMBINING_GRAPHEME_JOINER = '\u034f'

        // Bare PDB id: a nonzero digit followed by three alphanumerics.
        private const val PDBID = "[1-9][A-Za-z0-9]{3}"

        // Separator between ids in a list: ", ", "; ", "/", " and ", " & ", " or ".
        private const val SEP = "\\s*(?:,|;|/|and|&|or)\\s*"

        // Shared prefix: keyword, optional `(`, optional lead words, optional
        // `(`, optional `:` or `#`, all case-insensitive.
        private fun context(
            head: String,
            words: String,
        ): String = "(?i:\\b$head\\b(?:\\s*\\()?(?:\\s*(?:$words))*(?:\\s*\\()?\\s*[:#]?\\s*)"

        // Keyword-led run of PDB ids ("PDB entries 5NW8, 6RLI and 7LYK"). The
        // character after the last id is what stops "6rli" swallowing "6rli1".
        private val PDB_RUN = Regex("${context("(?:PDB|Protein Data Bank)", "IDs?|codes?|entry|entries|accessions?|structures?|no\\.|numbers?|under|with|the|of")}($PDBID(?:$SEP$PDBID)*)(?![A-Za-z0-9])")

        // Extended PDB ids: pdb_0000 followed by a classic four-character code.
        private val PDB_EXTENDED = Regex("(?i:\\bpdb_0000)([1-9][A-Za-z0-9]{3})\\b")

        // UniProt accession shapes, each matched whole.
        private const val ACC = "(?:[OPQ][0-9][A-Z0-9]{3}[0-9]|[A-NR-Z][0-9](?:[A-Z][A-Z0-9]{2}[0-9]){1,2})"

        // Accessions led by a UniProt keyword, optionally as a list.
        private val UNIPROT =
            Regex(
                "(?i:\\bUniProt(?:KB)?\\b(?:\\s*/\\s*Swiss-Prot)?(?:\\s*\\()?(?:\\s*(?:IDs?|accessions?|numbers?|codes?|entry|entries|under|with|the|of))*(?:\\s*\\()?\\s*[:#]?\\s*)(" +
                    "$ACC(?:$SEP$ACC)*)(?![A-Za-z0-9])",
            )

        // A single accession led by an AlphaFold keyword, with an optional
        // "AF-" prefix and "-F{n}" fragment suffix.
        private val ALPHAFOLD =
            Regex(
                "(?i:\\bAlphaFold(?:\\s*DB)?\\b(?:\\s*\\()?(?:\\s*(?:IDs?|models?|entry|entries|predictions?|structures?|of|the))*(?:\\s*\\()?\\s*[:#]?\\s*(?:AF-)?)(" +
                    "$ACC)(?:-F\\d+)?(?![A-Za-z0-9])",
            )

        // AlphaFold DB ids written anywhere as "AF-{acc}-F{n}".
        private val ALPHAFOLD_FRAGMENT = Regex("\\bAF-($ACC)-F\\d+\\b")

        // EMD-1234 and EMDB-12345 both appear; reported as "EMD-" plus the digits.
        private val EMDB = Regex("\\bEMDB?-(\\d{4,5})\\b")

        /**
         * Java Patterns so ids() can bound each match with region() and anchor it with
         * lookingAt().
         */
        private val SEPARATOR: Pattern = Pattern.compile(SEP)
        private val PDB_ID: Pattern = Pattern.compile(PDBID)
        private val ACCESSION: Pattern = Pattern.compile(ACC)

        /** Pure grammar, page-free: the ids mentioned in [text], ordered by
         *  position, each (kind, id) reported once. */
        fun detect(text: String): List<Hit> {
            // Empty text has nothing to match.
            if (text.isEmpty()) return emptyList()
            // Newline -> space, so a keyword and its ids may sit on different
            // lines; soft hyphen and grapheme joiner -> nothing.
            val cleaned =
                buildString(text.length) {
                    for (c in text) when {
                        c == '\n' -> append(' ')
                        c != SOFT_HYPHEN && c != COMBINING_GRAPHEME_JOINER -> append(c)
                    }
                }
            val hits = mutableListOf<Triple<Int, Kind, String>>()
            for (m in PDB_RUN.findAll(cleaned)) {
                val run = m.groups[1] ?: continue
                // Example: in "PDB entries 5NW8, 6RLI and 7LYK" the run starts at 12 and yields
                // (12, 5NW8), (18, 6RLI), (27, 7LYK).
                for ((at, id) in ids(cleaned, run, PDB_ID)) {
                    // An all-digit run is a number, not a code.
                    if (id.any { !it.isDigit() }) hits += Triple(at, Kind.PDB, id.uppercase())
                }
            }
            for (m in PDB_EXTENDED.findAll(cleaned)) {
                // Uppercased like the run ids, so "pdb_00001abc" and "1ABC" share one key and
                // collapse in the dedupe.
                m.groups[1]?.let { hits += Triple(it.range.first, Kind.PDB, it.value.uppercase()) }
            }
            for (m in UNIPROT.findAll(cleaned)) {
                val run = m.groups[1] ?: continue
                // ACC sits outside the case-insensitive group, so accessions match only in upper
                // case and need no uppercase() here.
                for ((at, acc) in ids(cleaned, run, ACCESSION)) hits += Triple(at, Kind.ALPHAFOLD, acc)
            }
            for (m in ALPHAFOLD.findAll(cleaned)) {
                m.groups[1]?.let { hits += Triple(it.range.first, Kind.ALPHAFOLD, it.value) }
            }
            for (m in ALPHAFOLD_FRAGMENT.findAll(cleaned)) {
                m.groups[1]?.let { hits += Triple(it.range.first, Kind.ALPHAFOLD, it.value) }
            }
            for (m in EMDB.findAll(cleaned)) {
                // Positioned at the start of the whole "EMD-"/"EMDB-" match rather than at the
                // digits.
                m.groups[1]?.let { hits += Triple(m.range.first, Kind.EMDB, "EMD-${it.value}") }
            }

            // Position first, then kind and id, so the order is stable.
            hits.sortWith(
                compareBy({ it.first }, { it.second.wire }, { it.third }),
            )
            // First occurrence wins.
            val emitted = HashSet<Pair<Kind, String>>()
            // After the sort, the same (kind, id) found by several patterns keeps only its
            // earliest position.
            return hits.mapNotNull {
                val key = it.second to it.third
                if (emitted.add(key)) Hit(it.second, it.third) else null
            }
        }

        // Member positions from the run match: sequential lookingAt so the id
        // pattern never crosses a separator.
        private fun ids(
            text: String,
            run: MatchGroup,
            id: Pattern,
        ): List<Pair<Int, String>> {
            val hits = mutableListOf<Pair<Int, String>>()
            // Exclusive end of the run.
            val end = run.range.last + 1
            // Both matchers are reused; each region() call resets them.
            val m = id.matcher(text)
            val s = SEPARATOR.matcher(text)
            var i = run.range.first
            while (i < end) {
                // The region ends at the run's end, so an id can never extend past the run.
                m.region(i, end)
                if (!m.lookingAt()) break
                hits += (m.start() to m.group())
                // The last id ends the run, so there is no separator to look for.
                if (m.end() >= end) break
                s.region(m.end(), end)
                // Stop at the first gap that is not a separator, keeping the ids read so far.
                if (!s.lookingAt()) break
                i = s.end()
            }
            return hits
        }

        /** All (kind, id) mentions across [blocks], deduped per id: each is
         *  placed at the first block in reading order that mentions it. */
        fun mentions(blocks: List<Block>): List<StructureMention> {
            val seen = mutableSetOf<Pair<Kind, String>>()
            val out = mutableListOf<StructureMention>()
            // The sort is stable, so blocks with equal readingOrder, including the Int.MAX_VALUE
            // default, keep their list order.
            for (b in blocks.sortedBy { it.readingOrder }) {
                if (b.text.isEmpty()) continue
                for (hit in detect(b.text)) {
                    // detect() dedupes within one block; this set dedupes across blocks, so the
                    // earliest block wins.
                    if (!seen.add(hit.kind to hit.id)) continue
                    // A block counts as a caption only when its kind is exactly "caption".
                    out += StructureMention(hit.kind, hit.id, b.id, b.page, b.kind == "caption")
                }
            }
            return out
        }

        /** Mentions from an ast_json blob; blockless -> empty. */
        fun mentions(astJson: String): List<StructureMention> = mentions(blocksOf(astJson))

        /** An ast's blocks reduced to mention-detection blocks. The page comes
         *  from the first quad (1 if it has none, 0 without quads). */
        fun blocksOf(astJson: String): List<Block> {
            // Input that is not a JSON object throws; a missing "blocks" array gives no blocks.
            val arr = JSONObject(astJson).optJSONArray("blocks") ?: return emptyList()
            return buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped.
                    val b = arr.optJSONObject(i) ?: continue
                    add(
                        Block(
                            id = b.optString("id"),
                            kind = b.optString("kind"),
                            text = if (b.isNull("text")) "" else b.optString("text").trim(),
                            page = b.optJSONArray("quads")?.optJSONObject(0)?.optInt("page", 1) ?: 0,
                            readingOrder = b.optInt("readingOrder", Int.MAX_VALUE),
                        ),
                    )
                }
            }
        }
    }
}
