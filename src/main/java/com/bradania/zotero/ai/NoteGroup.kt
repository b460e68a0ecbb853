package com.bradania.zotero.ai

/** A labelled group of notes. */
data class NoteGroup(
    val label: String,
    val notes: List<OwnNote>,
)
