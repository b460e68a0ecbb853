/*
 * Locates the bundled model's assets, checks that both files are present, memory-maps the weights
 * straight from the asset's file descriptor, and builds a tokenizer from the vocabulary file's
 * lines.
 */
package com.bradania.zotero.similar

import android.content.Context
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * The bundled embedding model, shipped in the app's assets.
 */
object EmbeddingModel {
    const val NAME = "all-MiniLM-L6-v2"
    const val MODEL_ID = "$NAME/quint8/1"
    const val DIMENSIONS = 384

    const val MODEL_ASSET = "embedding/$NAME/model.onnx"
    const val VOCAB_ASSET = "embedding/$NAME/vocab.txt"
    const val ASSET_DIR = "embedding/$NAME"

    /**
     * Any exception while listing the asset folder counts as absent, so this returns true only
     * when both file names are listed.
     */
    fun present(context: Context): Boolean = runCatching {
        val files = context.assets.list(ASSET_DIR).orEmpty()
        "model.onnx" in files && "vocab.txt" in files
    }.getOrDefault(false)

    /**
     * The weights, mapped read-only from the asset.
     */
    fun map(context: Context): ByteBuffer =
        context.assets.openFd(MODEL_ASSET).use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).use { stream ->
                stream.channel.map(FileChannel.MapMode.READ_ONLY, descriptor.startOffset, descriptor.declaredLength)
            }
        }

    /**
     * Reads every line of the vocabulary into a list before building the tokenizer from it.
     */
    fun tokenizer(context: Context): WordPieceTokenizer =
        context.assets.open(VOCAB_ASSET).bufferedReader().use { WordPieceTokenizer.fromLines(it.readLines()) }
}
