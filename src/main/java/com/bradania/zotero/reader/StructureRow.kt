package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/**
 * One row of the bottom sheet's Structures list. The deposited mentions
 * and the text-predicted ones reconcile onto a single row per entity,
 * so a match shows once instead of twice.
 */
data class StructureRow(
    val kind: StructureMention.Kind,
    val id: String,
    /** Where this entity came from: a page in the text, or the deposited list. */
    val source: Source,
    /** PDB title, or null until resolved (the row stays id-only). */
    val title: String?,
) {
    /**
     * Deposited carries no page, so page is null for it. A Text page of zero or below also reads
     * as null, so page is null for every Deposited row.
     */
    sealed interface Source {
        /** Deposited with the work; the metadata doesn't know the page. */
        data object Deposited : Source

        /** Named in the text on [page]. */
        data class Text(val page: Int) : Source
    }

    /** Where this entity is discussed, or null when no positive page is known. */
    val page: Int?
        get() = (source as? Source.Text)?.page?.takeIf { it > 0 }

    /** True when the work deposited this entity. */
    val fromDoi: Boolean
        get() = source == Source.Deposited

    /** One line either way — the viewer link below carries the details. */
    val subtitle: String
        get() = title ?: kind.label

    /** Row identity: the kind's wire name and the id. */
    val key: String get() = "${kind.wire}:$id"
}
