/*
 * Runs all Pdfium work on one named thread: the executor's thread factory records that thread, so
 * isPdfiumThread is an identity check, and the lazily built core uses the same dispatcher. Opening
 * from a File creates a read-only descriptor and passes it, with the new document, to
 * OpenPdfDocument.
 */
package com.bradania.zotero.pdf

import android.os.ParcelFileDescriptor
import io.legere.pdfiumandroid.suspend.PdfiumCoreKt
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object PdfiumEngine {

    @Volatile
    private var thread: Thread? = null

    internal val isPdfiumThread: Boolean
        get() = Thread.currentThread() === thread

    internal val executor: ExecutorService =
        Executors.newSingleThreadExecutor {
            Thread(it, "pdfium").apply { priority = Thread.NORM_PRIORITY }.also { thread = it }
        }

    internal val dispatcher: ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()

    private val core: PdfiumCoreKt by lazy { PdfiumCoreKt(dispatcher) }

    suspend fun open(descriptor: ParcelFileDescriptor): OpenPdfDocument =
        OpenPdfDocument(core.newDocument(descriptor), descriptor)

    suspend fun open(file: File): OpenPdfDocument {
        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            return open(pfd)
        } catch (e: Throwable) {
            runCatching { pfd.close() }
            throw e
        }
    }
}
