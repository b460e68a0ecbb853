package com.bradania.zotero.similar

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The bundled embedding model: its tokenizer's rules, and the unavailable path while no model ships. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SimilarPassagesModelTest {

    /** Without model.onnx and vocab.txt in the assets, no embedder is made and no index is built with it. */
    @Test
    fun noBundledModelMeansNoEmbedder() {
        val bundled = OnnxEmbedder.create(ApplicationProvider.getApplicationContext())
        assertNull(bundled)
        // With no multilingual model installed either, indexing has nothing to run with.
        assertNull(EmbedderChoice.forIndexing(null, bundled))
    }

    /** Lowercased and unaccented, split at punctuation, then longest pieces first; an unknown rest is [UNK]. */
    @Test
    fun wordPiecesFollowBertsUncasedRules() {
        val vocab = listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "the", "cafe", "token", "##izer", "##s", ",", "!")
        val tokenizer = WordPieceTokenizer.fromLines(vocab)
        assertArrayEquals(intArrayOf(2, 4, 5, 6, 7, 8, 9, 1, 10, 3), tokenizer.encode("The Café tokenizers, qwz!"))
        assertArrayEquals(intArrayOf(2, 3), tokenizer.encode("  "))
    }
}
