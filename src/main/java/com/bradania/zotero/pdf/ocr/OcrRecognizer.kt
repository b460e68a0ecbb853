/*
 * Turns a rendered page bitmap into recognized text lines using ML Kit, with one cached recognizer
 * client per script. Every client is built on the same single background thread, which both runs
 * recognition and delivers the result callbacks. read picks the client for the requested script
 * and suspends until ML Kit finishes. It then converts each line, word element and symbol into Raw
 * types with pixel boxes. close releases all clients and stops the thread, so it belongs after the
 * last read.
 */
package com.bradania.zotero.pdf.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Process
import java.util.concurrent.Executors
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bitmap → recognized lines. Owns the three lazily created ML Kit recognizer
 * clients.
 */
class OcrRecognizer : AutoCloseable {
    // One dedicated background-priority daemon thread runs every recognizer
    // and receives their results, keeping recognition off the main thread.
    private val executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread({
                // Priority is set from inside the new thread, because setThreadPriority with no
                // thread id applies to the calling thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "ocr").apply { isDaemon = true }
        }

    private var latin: TextRecognizer? = null
    private var japanese: TextRecognizer? = null
    private var chinese: TextRecognizer? = null

    /**
     * Builds a client the first time a script is requested and stores it, so a second LATIN
     * request returns the same instance until close clears it.
     */
    private fun client(script: OcrScript): TextRecognizer =
        when (script) {
            OcrScript.LATIN ->
                latin ?: TextRecognition
                    .getClient(TextRecognizerOptions.Builder().setExecutor(executor).build())
                    .also { latin = it }
            OcrScript.JAPANESE ->
                japanese ?: TextRecognition
                    .getClient(JapaneseTextRecognizerOptions.Builder().setExecutor(executor).build())
                    .also { japanese = it }
            OcrScript.CHINESE ->
                chinese ?: TextRecognition
                    .getClient(ChineseTextRecognizerOptions.Builder().setExecutor(executor).build())
                    .also { chinese = it }
        }

    suspend fun read(
        bitmap: Bitmap,
        script: OcrScript,
    ): List<RawLine> {
        val recognizer = client(script)
        // Both listeners run on the executor, and a failed task makes read throw that exception.
        // Rotation 0 treats the bitmap as already upright.
        val text =
            suspendCancellableCoroutine<Text> { cont ->
                recognizer
                    .process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(executor) { cont.resume(it) }
                    .addOnFailureListener(executor) { cont.resumeWithException(it) }
            }
        // Keeps block order, then line order within each block; blocks of 3 and 2 lines give 5
        // RawLines.
        return text.textBlocks.flatMap { block -> block.lines.map { raw(it) } }
    }

    override fun close() {
        latin?.close()
        japanese?.close()
        chinese?.close()
        latin = null
        japanese = null
        chinese = null
        // Clients close before the executor shuts down, and after shutdown the executor accepts no
        // new tasks.
        executor.shutdown()
    }

    /**
     * A NaN or infinite confidence is stored as 0f.
     */
    private fun raw(line: Text.Line): RawLine =
        RawLine(
            text = line.text,
            box = px(line.boundingBox),
            confidence = line.confidence.takeIf { it.isFinite() } ?: 0f,
            elements =
                line.elements.map { element ->
                    RawElement(
                        text = element.text,
                        box = px(element.boundingBox),
                        symbols = element.symbols.map { RawSymbol(it.text, px(it.boundingBox)) },
                    )
                },
        )

    /**
     * A missing bounding box becomes an all-zero rect at the origin, and integer edges are widened
     * to Double.
     */
    private fun px(rect: Rect?): PxRect =
        if (rect == null) {
            PxRect(0.0, 0.0, 0.0, 0.0)
        } else {
            PxRect(
                rect.left.toDouble(),
                rect.top.toDouble(),
                rect.right.toDouble(),
                rect.bottom.toDouble(),
            )
        }

    companion object {
        /** Render scale for pages handed to OCR. */
        const val TARGET_SCALE = 2.5f

        /** Cap on the longer side of a rendered page, in pixels. */
        const val MAX_LONG_SIDE_PX = 2800
    }
}
