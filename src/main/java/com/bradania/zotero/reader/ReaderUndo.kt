package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationSyncEngine
import com.bradania.zotero.annotations.UndoSnapshots
import com.bradania.zotero.ink.InkDocModel
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.collections.ArrayDeque

/**
 * Undo/redo for the reader, kept as two LIFO stacks of edits. Undo moves the
 * most recent edit onto the redo stack and redo moves it back; a fresh edit
 * clears the redo stack, and the undo stack is capped at [depth] entries.
 */
class ReaderUndo(
    private val reverter: Reverter,
    /** Called before an undo/redo restores. */
    private val beforeStep: () -> Unit = {},
    private val depth: Int = UNDO_DEPTH,
    private val syncApply: (ByteArray, ByteArray) -> ByteArray = UndoSnapshots.coreApply,
    /** Dispatcher for rebasing queued annotation snapshots after a sync. */
    private val work: CoroutineDispatcher = Dispatchers.Default,
) {
    /** One undoable edit. Reverting it yields the edit that undoes the
     * restore, which is recorded on the opposite stack. */
    sealed class Edit {
        /** An added ink stroke, by its [strokeId]. */
        class InkAdded(val strokeId: String) : Edit()

        /** A removed ink stroke. */
        class InkRemoved(val removed: InkDocModel.RemovedStroke) : Edit()

        /** An annotation snapshot. */
        class Annotations(val snapshot: ByteArray) : Edit()

        /** Several edits that land as one undo step (see [grouped]). */
        class Group(val edits: List<Edit>) : Edit()
    }

    fun interface Reverter {
        /** [action] is "undid"/"redid". Returns the edit that reverses this restore, or null if there is none. */
        suspend fun revert(edit: Edit, action: String): Edit?
    }

    private val undoStack = ArrayDeque<Edit>()
    private val redoStack = ArrayDeque<Edit>()
    private var editGroup: MutableList<Edit>? = null

    // Compose state, refreshed after every change to either stack.
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    /**
     * Journal one committed edit. Inside [grouped] the edit joins the open
     * group; otherwise it becomes a new undo step and clears the redo stack.
     */
    fun record(edit: Edit) {
        // While a group is open, the redo stack and the flags stay untouched until grouped closes
        // it.
        editGroup?.let {
            it += edit
            return
        }
        undoStack.addLast(edit)
        // The redo stack is cleared below, and steps only move between the stacks after that, so
        // neither stack ever holds more than depth steps. With depth 50, the 51st record drops the
        // oldest step.
        while (undoStack.size > depth) undoStack.removeFirst()
        redoStack.clear()
        refreshFlags()
    }

    /**
     * Collect every edit [block] records into one step instead of one step per
     * edit. A nested call just runs inside the outer group.
     */
    suspend fun grouped(block: suspend () -> Unit) {
        if (editGroup != null) {
            block()
            return
        }
        val edits = mutableListOf<Edit>()
        editGroup = edits
        try {
            block()
        } finally {
            // Cleared before record so the finished step goes onto the undo stack rather than back
            // into this list. Because this runs in finally, edits recorded before a throw still
            // become one step.
            editGroup = null
            when (edits.size) {
                0 -> {} // nothing recorded, no undo step
                // A lone edit is recorded unwrapped, not as a one-item Group.
                1 -> record(edits.single())
                else -> record(Edit.Group(edits.toList()))
            }
        }
    }

    suspend fun undo() = step(undoStack, redoStack, "undid")

    suspend fun redo() = step(redoStack, undoStack, "redid")

    private suspend fun step(
        from: ArrayDeque<Edit>,
        to: ArrayDeque<Edit>,
        action: String,
    ) {
        // Undo, redo and adoptSync share this Mutex. It is not reentrant, so reverter, beforeStep
        // and adopt must not call undo, redo or adoptSync.
        stepping.withLock {
            // An empty stack is a no-op, and beforeStep is not called.
            val edit = from.removeLastOrNull() ?: return
            beforeStep()
            // The reversing edit lands on [to] only after the restore returns.
            revert(edit, action)?.let(to::addLast)
            refreshFlags()
        }
    }

    private suspend fun revert(edit: Edit, action: String): Edit? = if (edit is Edit.Group) {
        // Reverse order: the last edit in a group is undone first; an edit
        // that produced nothing drops out instead of emptying the step.
        edit.edits.asReversed().mapNotNull { revert(it, action) }
            .takeIf(List<Edit>::isNotEmpty)?.let(Edit::Group)
    } else {
        reverter.revert(edit, action)
    }

    /**
     * Drop only annotation steps, on both stacks and in the open group.
     * Ink steps survive.
     */
    fun dropAnnotationSteps() {
        for (stack in listOf(undoStack, redoStack)) {
            // A Group with no surviving edits vanishes from the stack entirely.
            val kept = stack.mapNotNull(::withoutAnnotations)
            stack.clear()
            stack.addAll(kept)
        }
        // grouped still records whatever is left here when it closes, or nothing if the group is
        // now empty.
        editGroup?.removeAll { it is Edit.Annotations }
        refreshFlags()
    }

    /** The edit [dropAnnotationSteps] would leave behind, if anything survives. */
    private fun withoutAnnotations(edit: Edit): Edit? = when (edit) {
        is Edit.Annotations -> null
        is Edit.Group -> edit.edits.mapNotNull(::withoutAnnotations)
            .takeIf(List<Edit>::isNotEmpty)?.let {
                if (it.size == 1) it.single() else Edit.Group(it)
            }
        else -> edit
    }

    /**
     * Run an annotation sync's [adopt] and rebase queued annotation snapshots
     * as one step under the same lock as undo/redo.
     */
    suspend fun adoptSync(
        outcome: AnnotationSyncEngine.Outcome,
        adopt: suspend () -> Unit,
    ) = stepping.withLock {
        adopt()
        rebaseAfterSync(outcome)
    }

    /**
     * A sync just merged remote edits into the local document: rebase every
     * queued annotation snapshot onto the synced rows, or drop the annotation
     * steps if the sync report says the history is spent.
     */
    suspend fun rebaseAfterSync(outcome: AnnotationSyncEngine.Outcome) {
        val queued = annotationSnapshots()
        if (queued.isEmpty()) return // nothing journaled to rebase
        // When the report marks the history as spent, annotation steps are dropped instead of
        // rebased.
        if (UndoSnapshots.spentBy(outcome.report)) {
            dropAnnotationSteps()
            return
        }
        // Only the collected snapshots are read off the caller's context; the stacks are changed
        // after this returns.
        val rebased = withContext(work) {
            val rows = UndoSnapshots.syncedRows(outcome.doc)
            // Keyed by array reference, so two snapshots with equal bytes stay separate entries.
            val map = IdentityHashMap<ByteArray, ByteArray>()
            for (snapshot in queued) {
                val synced = UndoSnapshots.markSynced(snapshot, rows, syncApply)
                // Only snapshots that markSynced replaced are mapped. If none were replaced, the
                // map is empty and nothing is rewritten.
                if (synced !== snapshot) map[snapshot] = synced
            }
            map
        }
        if (rebased.isEmpty()) return
        for (stack in listOf(undoStack, redoStack)) {
            // Rebasing replaces entries in place, so the stack sizes and the flags do not change.
            for (i in stack.indices) stack[i] = stack[i].rebased(rebased)
        }
        editGroup?.let { edits ->
            for (i in edits.indices) edits[i] = edits[i].rebased(rebased)
        }
    }

    private fun annotationSnapshots(): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        fun collect(edit: Edit) {
            when (edit) {
                is Edit.Annotations -> out += edit.snapshot
                is Edit.Group -> edit.edits.forEach(::collect)
                else -> {}
            }
        }
        undoStack.forEach(::collect)
        redoStack.forEach(::collect)
        editGroup?.forEach(::collect)
        return out
    }

    // Ink edits keep their identity, and every Group is rebuilt even if nothing in it changed.
    private fun Edit.rebased(map: Map<ByteArray, ByteArray>): Edit = when (this) {
        is Edit.Annotations -> map[snapshot]?.let(Edit::Annotations) ?: this
        is Edit.Group -> Edit.Group(edits.map { it.rebased(map) })
        else -> this
    }

    private val stepping = Mutex()

    private fun refreshFlags() {
        canUndo = undoStack.isNotEmpty()
        canRedo = redoStack.isNotEmpty()
    }

    private companion object {
        /** Per stack; the oldest steps fall off the bottom. */
        const val UNDO_DEPTH = 50
    }
}
