package com.bradania.zotero.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The one manuscript the reader keeps beside its papers: opens a picked or dropped file,
 * remembers it across starts in [memory], and holds the [preview] the column and sheet show.
 */
class ManuscriptStore(
    private val memory: Memory,
    private val files: Files,
) {
    /** Where the open manuscript is remembered between starts. */
    interface Memory {
        var uri: String?
        var name: String?
    }

    /** Opens manuscripts by URI, and keeps or gives back the right to read them later. */
    interface Files {
        fun open(uri: String, name: String): ManuscriptFile

        /** Keeps the right to read [uri] across starts; false when that can't be had. */
        fun keep(uri: String): Boolean

        fun release(uri: String)
    }

    /** How [open] went. */
    sealed interface OpenOutcome {
        data object Opened : OpenOutcome
        /** The file's name names no format the preview reads. */
        data class Unsupported(val name: String) : OpenOutcome
        /** The file could not be kept or read. */
        data object Failed : OpenOutcome
    }

    /** The open manuscript; Compose state, so the column follows it. */
    var preview by mutableStateOf<ManuscriptPreview?>(null)
        private set

    /** The name of the remembered manuscript, shown before it is opened again. */
    val rememberedName: String? get() = memory.name

    /**
     * Opens [uri], named [name], in place of the manuscript open now, and remembers it. The
     * file is read once here, so one that can't be reached fails at once; one that reads but
     * does not parse still opens and says so in the column.
     */
    suspend fun open(uri: String, name: String): OpenOutcome {
        val format = ManuscriptFormat.of(name) ?: return OpenOutcome.Unsupported(name)
        if (!files.keep(uri)) return OpenOutcome.Failed
        val opened = ManuscriptPreview(files.open(uri, name), format)
        opened.poll()
        if (opened.state == ManuscriptPreview.State.MISSING) {
            if (uri != memory.uri) files.release(uri)
            return OpenOutcome.Failed
        }
        // The manuscript it replaces gives its grant or set-aside copy back.
        memory.uri?.takeIf { it != uri }?.let(files::release)
        memory.uri = uri
        memory.name = name
        preview = opened
        return OpenOutcome.Opened
    }

    /** Opens the remembered manuscript again after a start, when none is open yet. */
    suspend fun restoreIfNeeded() {
        if (preview != null) return
        val uri = memory.uri ?: return
        val name = memory.name ?: return
        val format = ManuscriptFormat.of(name) ?: return
        val restored = ManuscriptPreview(files.open(uri, name), format)
        preview = restored
        restored.poll()
    }
}
