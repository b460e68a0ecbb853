package com.bradania.zotero.widget

import android.content.Context

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.habit.NextStepEntry
import com.bradania.zotero.reading.habit.NextStepFeed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The home-screen glance ("Continue reading" / "Next step"): the last library
 * item, or the next reading-plan action in editions that remind by reading plan.
 *
 * It reads the compact [ContinueReadingFeed] / [NextStepFeed] files and, while
 * composed, follows the live feed published by [ContinueReadingFeedWriter].
 */
class ContinueReadingWidget : GlanceAppWidget() {
    // Responsive: one layout for the small and one for the wide size.
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(SMALL, WIDE),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The file is read once, on the IO dispatcher, before composition; it is the fallback
        // until the writer publishes a value.
        val feed = withContext(Dispatchers.IO) {
            ContinueReadingFeed.read(ContinueReadingFeed.file(context.filesDir))
        }

        // Only editions that remind by reading plan show the next-step card.
        val nextStep: NextStepEntry? = if (BradaniaEdition.current.remindsByReadingPlan) {
            withContext(Dispatchers.IO) {
                NextStepFeed.read(NextStepFeed.file(context.filesDir))
            }
        } else {
            null
        }

        provideContent {
            // A non-null live value replaces the file snapshot, so the face updates while composed
            // without reading the file again.
            val state by ContinueReadingFeedWriter.written.collectAsState()
            // A next-step entry takes precedence over the continue-reading face; it is read once
            // and not refreshed while composed.
            if (nextStep != null) {
                NextStepFace(nextStep)
            } else {
                Face(state ?: feed)
            }
        }
    }

    companion object {
        const val WIDE_ROWS = 3
        val SMALL = DpSize(110.dp, 110.dp)
        val WIDE = DpSize(250.dp, 110.dp)
    }
}
