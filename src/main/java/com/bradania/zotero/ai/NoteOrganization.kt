package com.bradania.zotero.ai

/** Notes arranged into groups, plus those left in no group. */
data class NoteOrganization(
    val groups: List<NoteGroup>,
    /** Notes assigned to no group. */
    val unplaced: List<OwnNote>,
    /** The model that produced the grouping. */
    val modelID: String,
) {
    /** All notes, grouped and unplaced. */
    val noteCount: Int get() = groups.sumOf { it.notes.size } + unplaced.size
}
