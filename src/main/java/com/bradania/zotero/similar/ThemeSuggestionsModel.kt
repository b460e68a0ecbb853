package com.bradania.zotero.similar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.similar.ThemeSuggestions.Availability
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The observable model for the theme-suggestions panel on the note
 * editor: everything it renders and every decision about it, with the
 * wrapper's effects kept behind [Seams].
 *
 * A dismissed suggestion is written out through `dismiss` and removed
 * from the list being shown, and `find` is handed the current
 * `dismissed` set. A failed write is recorded in [addFailed].
 * `indexNow` wraps the pass in an indexing flag and ends with
 * `refresh(debounce = false)`, so the panel shows what the pass found
 * without waiting for a debounce.
 *
 * `P` is the wrapper's paper type: the model renders the
 * suggestion and stores the paper for `add` to file under, and never
 * looks inside it.
 */
class ThemeSuggestionsModel<P>(private val seams: Seams<P>) {

    /**
     * Null means availability has not been checked, or was cleared by a locked, low-memory or
     * empty-notes refresh.
     */
    var availability: ThemeSuggestions.Availability? by mutableStateOf(null)
        private set
    var suggestions: List<Found<P>> by mutableStateOf(emptyList())
        private set

    // Ids (Suggestion.id) of suggestions that add filed successfully.
    var added: Set<String> by mutableStateOf(emptySet())
        private set
    var addFailed: Boolean by mutableStateOf(false)
        private set
    var indexing: Boolean by mutableStateOf(false)
        private set

    /**
     * One row of a suggestions list as the wrapper found it: the
     * renderable [suggestion] and the wrapper's paper, which is only
     * ever handed back to the wrapper's own add hook on tap.
     */
    data class Found<P>(val suggestion: ThemeSuggestions.Suggestion, val paper: P)

    /**
     * The wrapper's effects: the availability check, the similarity
     * search, the read of dismissed ids and the dismiss write.
     */
    interface Seams<P> {
        suspend fun availability(): ThemeSuggestions.Availability
        suspend fun find(notes: List<ThemeSuggestions.Note>, dismissed: Set<String>): List<Found<P>>
        fun dismissed(): Set<String>
        fun dismiss(id: String)
    }

    /**
     * What the panel renders for [noteCount] notes. Low memory and a
     * locked state take precedence; prompts and offers need at least
     * three notes, otherwise the panel is empty.
     */
    fun shown(noteCount: Int, unlocked: Boolean = true, enoughMemory: Boolean = true): Shown {
        // The delegated property is copied to a local so that the `is Rebuilding` branch can
        // smart-cast it and read done and total.
        val availability = availability
        return when {
            // Low memory is checked before the lock, so it wins when both apply; with fewer than
            // three notes both give Empty.
            !enoughMemory -> if (noteCount >= 3) Shown.LowMemory else Shown.Empty
            !unlocked -> if (noteCount >= 3) Shown.Locked else Shown.Empty
            // Ready ignores noteCount: with two notes and one suggestion found this still gives
            // Passages.
            availability == Availability.Ready ->
                if (suggestions.isEmpty()) Shown.Empty else Shown.Passages
            availability == Availability.NeedsModel -> if (noteCount >= 3) Shown.Offer else Shown.Empty
            availability is Availability.Rebuilding ->
                if (noteCount >= 3) Shown.Rebuilding(availability.done, availability.total) else Shown.Empty
            else -> Shown.Empty
        }
    }

    /**
     * Re-runs the pass for [notes], after a 700 ms delay when
     * [debounce] is set. When locked, short on memory, or given no
     * notes, availability and suggestions are cleared and nothing runs.
     * Availability is checked before find; a failing check counts as
     * [Availability.Unavailable], and a failing find as no suggestions.
     */
    suspend fun refresh(
        notes: List<ThemeSuggestions.Note>,
        debounce: Boolean = true,
        unlocked: Boolean = true,
        enoughMemory: Boolean = true,
    ) {
        if (!unlocked || !enoughMemory) {
            availability = null
            suggestions = emptyList()
            return
        }
        // If the caller is cancelled during this delay, the call ends before any state is changed.
        if (debounce) delay(700)
        if (notes.isEmpty()) {
            availability = null
            suggestions = emptyList()
            return
        }
        availability = try {
            seams.availability()
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            Availability.Unavailable
        }
        // Any non-Ready result clears the list, so rows from an earlier pass never outlive a Ready
        // state.
        if (availability != Availability.Ready) {
            suggestions = emptyList()
            return
        }
        suggestions = try {
            // The dismissed ids are read fresh on each pass, so anything dismissed since the last
            // pass is left out.
            seams.find(notes, seams.dismissed())
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Dismisses [id]: the write goes out immediately and the live
     *  list loses it now. */
    fun dismiss(id: String) {
        // The write comes first: if it throws, the list is left unchanged.
        seams.dismiss(id)
        suggestions = suggestions.filterNot { it.suggestion.id == id }
    }

    /**
     * Files [found] through [write], which answers whether it worked.
     * A success is remembered by id in [added]; a failure, including an
     * exception, sets [addFailed].
     */
    suspend fun add(found: Found<P>, write: suspend (Found<P>) -> Boolean) {
        val ok = try {
            write(found)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            false
        }
        // This is reset on every success, so it reflects only the latest add.
        addFailed = !ok
        // This is a set, so adding the same id twice keeps one entry.
        if (ok) added = added + found.suggestion.id
    }

    /**
     * Runs the wrapper's indexing [pass] and then [refresh] with no
     * debounce, so the results show right away. No-ops while another
     * pass runs.
     */
    suspend fun indexNow(notes: List<ThemeSuggestions.Note>, pass: suspend () -> Unit) {
        if (indexing) return
        indexing = true
        try {
            pass()
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            // a failed indexing pass still refreshes below
        } finally {
            // The flag is cleared even when the pass is cancelled, but the refresh below is then
            // skipped.
            indexing = false
        }
        // The lock and memory arguments are left at their defaults here.
        refresh(notes, debounce = false)
    }

    /** What the panel shows; see [shown]. */
    sealed interface Shown {
        /** The model is ready and at least one suggestion was found. */
        data object Passages : Shown

        /** The model is missing; offer to get it. */
        data object Offer : Shown

        /**
         * The library is locked and there are at least three notes.
         */
        data object Locked : Shown

        /** Not enough free memory to run the pass; say so instead of
         *  rendering nothing. */
        data object LowMemory : Shown

        /**
         * The library is being re-analyzed ([Availability.Rebuilding]):
         * the scan is paused, and the progress says when it resumes.
         */
        data class Rebuilding(val done: Int, val total: Int) : Shown

        /** Nothing rendered: too few notes, or the similarity pass
         *  can't run or found nothing. */
        data object Empty : Shown
    }
}
