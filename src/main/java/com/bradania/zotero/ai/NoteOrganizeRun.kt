package com.bradania.zotero.ai

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The UI-facing side of a note organization: reports progress, can be cancelled,
 * and owns the phase, the finished organization and its saving as a theme.
 */
class NoteOrganizeRun(
    private val context: Context,
    private val notes: CrossPaperNotes.Notes,
) {
    sealed interface Phase {
        data object Ready : Phase

        data class Running(val progress: NoteOrganizer.Progress) : Phase

        /**
         * A string resource id.
         */
        data class Failed(val message: Int) : Phase

        data object Done : Phase
    }

    var phase: Phase by mutableStateOf(Phase.Ready)
        private set

    var organization: NoteOrganization? by mutableStateOf<NoteOrganization?>(null)
        private set

    /** The saved theme's title once it landed; null while unsaved. */
    var savedTheme: String? by mutableStateOf<String?>(null)
        private set

    private var job: Job? = null

    /** Needs at least three notes and a ready model. */
    val canRun: Boolean
        get() = notes.notes.size >= 3 && AndroidOnDeviceAI.status(context) == OnDeviceAI.Status.READY

    fun run(scope: CoroutineScope) {
        if (!canRun) return
        if (!Paywall.requireFor(GatedAction.NOTE_ORGANIZE)) return
        Analytics.featureUsed(Analytics.Feature.NOTE_ORGANIZE, Analytics.Via.BUTTON, Analytics.Surface.LIBRARY)

        // The note list is read once here, and that snapshot is what gets organized.
        val batch = notes.notes
        val languageName =
            NoteOrganizer.labelLanguage(
                batch,
                NoteOrganizer.englishName(context.resources.configuration.locales[0]),
            )
        // Clears the title from an earlier save so it is not shown against the new result.
        savedTheme = null
        // Shows a running state at once, before the coroutine starts; the first reported progress
        // replaces this placeholder.
        phase = Phase.Running(NoteOrganizer.Progress(0, 1))

        // Any earlier run is cancelled before the new job takes its place.
        job?.cancel()
        job =
            scope.launch {
                val generator = AndroidOnDeviceAI.generator(context)
                try {
                    organization =
                        NoteOrganizer.organize(batch, languageName, generator) { progress ->
                            if (phase is Phase.Running) phase = Phase.Running(progress)
                        }
                    phase = Phase.Done
                } catch (error: CancellationException) {
                    // A run replaced by a newer one leaves the newer run's phase alone.
                    if (job === coroutineContext[Job]) phase = Phase.Ready
                    throw error
                } catch (error: Exception) {
                    DiagnosticLog.record(
                        "ai-organize",
                        "failed: ${error::class.simpleName} ${(error as? TextGenerationException)?.reason ?: ""}",
                    )
                    phase = Phase.Failed(failureMessage(error))
                } finally {
                    (generator as? AutoCloseable)?.close()
                }
            }
    }

    fun cancel() {
        job?.cancel()
        job = null
        // Only a running phase goes back to Ready; Done and Failed are kept.
        if (phase is Phase.Running) phase = Phase.Ready
    }

    /**
     * Saves the finished organization as a research theme titled after [scopeName];
     * the save runs in [scope].
     */
    fun saveAsTheme(
        scope: CoroutineScope,
        scopeName: String,
    ) {
        // Without a finished organization there is nothing to save.
        val current = organization ?: return
        // The theme's words are resolved here, before the save is launched.
        val words =
            NoteOrganizationTheme.Words(
                context.getString(themeIntro(current.modelID)),
                context.getString(R.string.ai_organize_unplaced),
            )
        val title = context.getString(R.string.ai_organize_theme_title, scopeName)
        scope.launch {
            val theme =
                ResearchThemes.store.create(
                    title,
                    { first, second ->
                        NoteOrganizationTheme.text(first, second, current, words) { ref ->
                            CrossPaperNotes.block(ref, notes.citedPaper(ref))
                        }
                    },
                )
            // A null result from the store counts as a failed save, but the organization is kept.
            if (theme == null) {
                phase = Phase.Failed(R.string.ai_organize_save_failed)
                return@launch
            }
            savedTheme = theme.title
            Analytics.featureUsed(Analytics.Feature.NOTE_ORGANIZE_SAVED, Analytics.Via.BUTTON, Analytics.Surface.LIBRARY)
        }
    }

    companion object {
        /** Maps an organize failure to the message shown for it. */
        fun failureMessage(error: Throwable): Int =
            when (NoteOrganizeFailure.of(error)) {
                NoteOrganizeFailure.UNAVAILABLE -> R.string.ai_organize_unavailable
                // The refusal message is the same one used for own-key errors.
                NoteOrganizeFailure.REFUSED -> R.string.ai_own_key_error_refused
                // A broken provider call behind the error: its own classified message.
                NoteOrganizeFailure.FAILED ->
                    OwnKeyMessage.behind(error)
                        ?.let(OwnKeyMessages::res)
                        ?: R.string.ai_organize_failed
            }

        /** The intro written into a saved organization: where it came from, said plainly. */
        fun themeIntro(modelID: String): Int =
            if (AIOrigin.isOwnKey(modelID)) {
                R.string.ai_organize_theme_intro_own_key
            } else {
                R.string.ai_organize_theme_intro
            }
    }
}
