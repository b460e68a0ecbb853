package com.bradania.zotero.themes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State for dragging a block or a section header in the theme outline.
 *
 * The caller resolves the pointer position to an explicit [Target] and stores it
 * in [target]; [end] hands back the dragged id together with that target.
 */
class OutlineDragState {
    enum class Kind { BLOCK, SECTION }

    /**
     * @param lineY y of the drop-indicator line for this target.
     */
    sealed interface Target {
        val lineY: Float

        /** Drop before the section [beforeSectionId]. */
        data class Before(val beforeSectionId: String?, override val lineY: Float) : Target

        /** Drop into [destination]. */
        data class Into(val destination: ThemeOutlineRows.Destination, override val lineY: Float) : Target
    }

    var kind: Kind by mutableStateOf(Kind.BLOCK)
        private set
    /** id of the dragged item: block id for BLOCK, section header id for SECTION. */
    var id: String? by mutableStateOf(null)
        private set
    /**
     * Plain field, not snapshot state; only kind, id, pointerY and target trigger recomposition.
     */
    var grab: Float = 0f
        private set
    var label: String = ""
        private set
    /** Pointer X of the drag. */
    var pointerX: Float = 0f
    /** Pointer Y of the drag, or null. */
    var pointerY: Float? by mutableStateOf(null)
    /** the drop target resolved for the current pointer position. */
    var target: Target? by mutableStateOf(null)

    /**
     * A drag is active exactly while id is non-null; cancel clears id but keeps kind, label and
     * grab.
     */
    val active: Boolean get() = id != null
    val blockId: String? get() = if (kind == Kind.BLOCK) id else null
    val sectionId: String? get() = if (kind == Kind.SECTION) id else null

    fun start(kind: Kind, id: String, label: String, grab: Float) {
        this.kind = kind
        this.id = id
        this.label = label
        this.grab = grab
        // Clear leftovers from an earlier drag so a stale target is never returned by end.
        pointerY = null
        target = null
    }

    /** On drop: the dragged id and its target (null if either is missing), then clear. */
    fun end(): Pair<String, Target>? {
        // Read both before cancel clears them.
        val moving = id
        val t = target
        cancel()
        return if (moving == null || t == null) null else moving to t
    }

    fun cancel() {
        id = null
        pointerY = null
        target = null
    }
}
