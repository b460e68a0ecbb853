package com.bradania.zotero.handwriting

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Handwriting search on the stand-in path: no recognition engine here, and the search-time matching. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class HandwritingSearchTest {

    /** With no digital-ink model for the device's languages, no recognizer is made and nothing is indexed. */
    @Test
    fun noEngineMeansNoRecognizer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertNull(MlKitHandwritingRecognizer.make(context))
        HandwritingSearch.setEnabled(context, true)
        assertNull(HandwritingSearch.recognizer(context))
    }

    /** Recognized lines are matched width- and case-folded without spaces, and shown from the matching line. */
    @Test
    fun recognizedLinesAreMatchedFolded() {
        assertEquals("attentionweights", HandwritingSearch.normalize("Ａttention  Weights"))
        val page = "first line\nThe Attention weights\nlast"
        assertEquals("The Attention weights", HandwritingSearch.snippet(page, "attention WEIGHTS"))
        assertEquals("first line", HandwritingSearch.snippet(page, "absent"))
    }
}
