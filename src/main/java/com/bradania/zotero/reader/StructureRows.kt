package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention
import java.util.ArrayList
import java.util.HashSet

/**
 * Merges deposited structures under the text mentions: a (kind, id) that
 * already came from the text keeps its text row; deposited-only ids become
 * rows of their own. Order: text mentions as found, then the deposited-only
 * rows in deposit order.
 */
object StructureRows {
    /**
     * Text mentions come first, so a (kind, id) found in both keeps its text page rather than
     * becoming a Deposited row.
     */
    fun merge(
        mentions: List<StructureMention>,
        deposited: List<String>,
        title: (String) -> String? = { null },
    ): List<StructureRow> {
        val rows = ArrayList<StructureRow>(mentions.size + deposited.size)
        val seen = HashSet<Pair<StructureMention.Kind, String>>()
        for (m in mentions) {
            // Only the first mention of a (kind, id) makes a row. A repeated id keeps the page
            // where it first appeared.
            if (seen.add(m.kind to m.id)) {
                // Only PDB rows ask title; other kinds stay id-only.
                rows += StructureRow(
                    kind = m.kind,
                    id = m.id,
                    source = StructureRow.Source.Text(m.page),
                    title = if (m.kind == StructureMention.Kind.PDB) title(m.id) else null,
                )
            }
        }
        for (pdb in deposited) {
            // Deposited ids are uppercased before the seen check, so they only match text PDB ids
            // spelled in upper case.
            val id = pdb.uppercase()
            if (seen.add(StructureMention.Kind.PDB to id)) {
                rows += StructureRow(
                    kind = StructureMention.Kind.PDB,
                    id = id,
                    source = StructureRow.Source.Deposited,
                    title = title(id),
                )
            }
        }
        return rows
    }
}
