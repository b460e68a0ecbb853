package com.bradania.zotero.diagnostics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State of the Send diagnostics sheet: the note and contact being edited, writing the
// bundle, uploading it, and whether a failed attempt may be sent again.
//
// The upload runs in the given scope, so it is not tied to the composable that shows it.
//
// Log records describe the flow by phase and size only.
internal class DiagnosticSendModel(
    private val scope: CoroutineScope,
    private val sender: () -> DiagnosticUpload.Sender,
    private val bundle: suspend () -> File,
    // Replaceable upload step; the bundle file is deleted in `attempt` whichever way the
    // upload exits.
    private val upload: suspend (File, DiagnosticUpload.Message, DiagnosticUpload.Sender) -> DiagnosticUpload.Outcome =
        { file, message, sender -> DiagnosticUpload.send(file, message, sender) },
) {
    // Only one send runs at a time and no editing happens underneath it. A sent report is
    // final; a failed one can be sent again.
    sealed interface Phase {
        data object Editing : Phase

        data object Sending : Phase

        data class Sent(
            val receipt: String,
        ) : Phase

        data class Failed(
            val problem: Problem,
        ) : Phase
    }

    sealed interface Problem {
        data object NotSent : Problem

        data object TooLarge : Problem

        data class Bundle(
            val cause: String,
        ) : Problem
    }

    var phase: Phase by mutableStateOf(Phase.Editing)
        private set

    var note: String by mutableStateOf("")
        private set

    var contact: String by mutableStateOf("")
        private set

    val sending: Boolean get() = phase == Phase.Sending

    // True after any failure, including a bundle that could not be written.
    val retrying: Boolean get() = phase is Phase.Failed

    // Caps the note at 2000 characters; ignored while sending.
    fun editNote(text: String) {
        if (!sending) note = DiagnosticUpload.limited(text, 2000)
    }

    // Kept to a single line: line breaks become spaces, then capped at 200 characters.
    fun editContact(text: String) {
        if (!sending) {
            contact =
                DiagnosticUpload.limited(
                    text.replace('\n', ' ').replace('\r', ' '),
                    200,
                )
        }
    }

    fun send() {
        // A sent report is final, and a tap during a send is ignored.
        if (sending || phase is Phase.Sent) return
        // The phase is set before the coroutine starts, so a second tap or an edit in the meantime
        // is already refused.
        phase = Phase.Sending
        // The note and contact are captured now; later edits cannot change what this attempt
        // sends.
        val message = DiagnosticUpload.Message(note = note, contact = contact)
        // The outcome of the attempt becomes the new phase.
        scope.launch { phase = attempt(message) }
    }

    private suspend fun attempt(message: DiagnosticUpload.Message): Phase {
        val file =
            try {
                bundle()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the exception class name is kept, so no exception message reaches the log
                // or the sheet.
                val cause = error.javaClass.simpleName
                DiagnosticLog.recordFailure("diagnostics", "bundle failed", cause)
                return Phase.Failed(Problem.Bundle(cause))
            }
        try {
            val size = file.length()
            // The sender is built on every attempt, so a retry reports the current sender values.
            return when (val outcome = upload(file, message, sender())) {
                is DiagnosticUpload.Outcome.Sent -> {
                    DiagnosticLog.record("diagnostics", "bundle sent \u00b7 ${outcome.receipt} \u00b7 $size bytes")
                    Analytics.diagnosticsSent()
                    Phase.Sent(outcome.receipt)
                }

                is DiagnosticUpload.Outcome.Failed -> {
                    DiagnosticLog.recordFailure(
                        "diagnostics",
                        "bundle not sent",
                        DiagnosticUpload.logDetail(outcome.failure, size),
                    )
                    // Only a size failure gets its own problem; every other upload failure is
                    // shown as not sent.
                    Phase.Failed(
                        if (outcome.failure == DiagnosticUpload.Failure.TooLarge) Problem.TooLarge else Problem.NotSent,
                    )
                }
            }
        } finally {
            file.delete()
        }
    }
}
