/*
 * Imports an archive's bytes through the controller's export component, passing each flag on
 * unchanged.
 */
package com.bradania.zotero.reader

internal class ImportArchiveJob(
    private val controller: ReaderController,
    private val archive: ByteArray,
    private val annotations: Boolean,
    private val ink: Boolean,
    private val bindToSync: Boolean,
) {
    /**
     * Returns importArchive's Boolean result as is.
     */
    suspend fun run(): Boolean = controller.export.importArchive(
        bytes = archive,
        withAnnotations = annotations,
        withInk = ink,
        bindToZotero = bindToSync,
    )
}
