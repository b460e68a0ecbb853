package com.bradania.zotero.reading.guide

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.annotations.StoredHighlight

/**
 * The armed find-mark, i.e. which field the next highlight should be filed under. Arming it
 * changes which colour a plain `highlight` takes and routes newly made highlights to
 * [onHighlight]; other kinds are left alone.
 */
class ReadingGuideFind {
    /** The field the next highlight will file under, or null when reading is ordinary. */
    var role: PaperCardField? by mutableStateOf(null)

    /** Receives highlights made while a mark is armed. */
    var onHighlight: ((StoredHighlight) -> Unit)? = null

    /**
     * Reads role, which is snapshot state, so composables reading this recompose on arm and
     * disarm; onHighlight is a plain field and triggers nothing.
     */
    val isArmed: Boolean get() = role != null

    /** Arm the mark for [field]; [onHighlight] takes highlights made while it is armed. */
    fun arm(field: PaperCardField, onHighlight: (StoredHighlight) -> Unit) {
        role = field
        this.onHighlight = onHighlight
    }

    /** Stand the mark down, clearing both the role and the callback. */
    fun disarm() {
        role = null
        onHighlight = null
    }

    /**
     * The colour a highlight should take. While a mark is armed, a plain highlight takes the
     * field's colour; otherwise [sub] is returned unchanged.
     */
    fun colorFor(kind: String, sub: Triple<Int, Int, Int>?): Triple<Int, Int, Int>? =
        if (role != null && kind == "highlight") role?.let(ReadingGuide::color)?.let(ReadingGuide::rgb) else sub

    /** Whether the armed mark takes an existing highlight of [kind]. */
    fun takesExisting(kind: String): Boolean = role != null && kind == "highlight"

    /** A row was made — hand a plain highlight to the armed role's callback. */
    fun made(row: StoredHighlight) {
        // Rows made while unarmed go nowhere, even if a callback is still set.
        if (role == null) return
        // Only the plain kind is routed, the same test colorFor and takesExisting apply.
        if (row.kind != "highlight") return
        onHighlight?.invoke(row)
    }
}
