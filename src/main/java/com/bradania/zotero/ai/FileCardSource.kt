package com.bradania.zotero.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the card sidecar beside a single PDF.
 *
 * Reading runs on the IO dispatcher, and [changed] bumps [revision] so observers load the card again.
 */
class FileCardSource(private val pdf: File?) : PaperCardSource {
    /**
     * Compose snapshot state, so a composition that reads revision is recomposed when changed()
     * bumps it.
     */
    private var bumped by mutableIntStateOf(0)
    override val revision: Int get() = bumped
    /**
     * With no PDF this returns null and never switches to the IO dispatcher.
     */
    override suspend fun read(): PaperCardSidecar.SidecarCard? =
        pdf?.let { withContext(Dispatchers.IO) { PaperCardSidecar.readBeside(it) } }

    override fun changed() { bumped++ }
}
