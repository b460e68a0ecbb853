/*
 * Renders a Glance home-screen widget that shows either recently read library items or, in
 * editions that remind by reading plan, the next step of a plan. provideGlance reads both feed
 * files off the main thread before composing. NextStepFace wins whenever a next-step entry exists;
 * otherwise Face draws the reading list, preferring the live value from
 * ContinueReadingFeedWriter.written over the file snapshot. Each face picks a wide or narrow
 * layout by comparing LocalSize with the WIDE breakpoint, and every tap sends an explicit Intent
 * to MainActivity with the item's link as the data URI.
 */
package com.bradania.zotero.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.habit.AndroidHabitStrings
import com.bradania.zotero.reading.habit.NextStepEntry
import com.bradania.zotero.reading.habit.NextStepFeed
import java.time.ZoneId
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

    /**
     * Runs for each widget session; both file reads go through Dispatchers.IO so disk access stays
     * off the calling thread.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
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

        // The next-step entry is read once above and stays fixed for the session, while the
        // continue-reading list below recomposes whenever the writer publishes a new value.
        provideContent {
            val state by ContinueReadingFeedWriter.written.collectAsState()
            if (nextStep != null) {
                NextStepFace(nextStep)
            } else {
                // When the live value is null, the list read from disk at the start of
                // provideGlance is shown instead.
                Face(state ?: feed)
            }
        }
    }

    companion object {
        const val WIDE_ROWS = 3
        /**
         * These are the breakpoints for SizeMode.Responsive. The faces compare the current width
         * with WIDE.width, so with only these two sizes the wide layout is used exactly when
         * Glance picks WIDE.
         */
        val SMALL = DpSize(110.dp, 110.dp)
        val WIDE = DpSize(250.dp, 110.dp)
    }
}

/**
 * Day/night colour pairs: ColorProvider resolves to the day or night value from the system
 * dark-theme setting, so the widget swaps black and white at night.
 */
private val Paper = ColorProvider(day = Color.White, night = Color.Black)
private val Ink = ColorProvider(day = Color.Black, night = Color.White)
private val InkSoft = ColorProvider(day = Color(0xFF3C3C3C), night = Color(0xFFC8C8C8))
private val Track = ColorProvider(day = Color(0xFFD0D0D0), night = Color(0xFF505050))

/**
 * Continue-reading face: up to three papers as rows when the widget is wide,
 * otherwise only the leading paper. Tapping opens the leading paper, or the
 * app when there is none.
 */
@Composable
private fun Face(papers: List<ContinueReadingEntry>) {
    val context = LocalContext.current
    val wide = LocalSize.current.width >= ContinueReadingWidget.WIDE.width
    val leader = papers.firstOrNull()

    // The whole card opens the leading paper, or launches the app when the list is empty. In the
    // wide layout each row sets its own click, which handles taps that land on that row.
    Column(
        modifier =
            GlanceModifier
                .fillMaxSize()
                .background(Paper)
                .padding(12.dp)
                .clickable(leader?.let { open(context, it) } ?: openApp(context)),
    ) {
        Text(
            text = context.getString(R.string.widget_continue_reading_name),
            style = TextStyle(color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
        Spacer(GlanceModifier.height(6.dp))
        // An empty list leaves leader null, so the placeholder message fills the weighted space
        // under the header instead of any paper.
        when (leader) {
            null -> {
                Box(
                    modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = context.getString(R.string.widget_continue_reading_empty),
                        style = TextStyle(color = InkSoft, fontSize = 14.sp),
                    )
                }
            }
            else -> if (wide) {
                // For example, five papers produce three rows in feed order; the fourth and fifth
                // are not shown.
                papers.take(3).forEach { paper -> WideRow(context, paper) }
            } else {
                SmallFace(context, leader)
            }
        }
    }
}

/**
 * Narrow face: the paper's title, then its page and a progress bar when it
 * has a page to show.
 */
@Composable
private fun ColumnScope.SmallFace(context: Context, paper: ContinueReadingEntry) {
    // defaultWeight makes the title take the leftover height, which pushes the page line and
    // progress bar to the bottom of the card.
    Text(
        text = paper.title,
        modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
        style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium),
        maxLines = 3,
    )
    if (paper.showsPage) {
        Text(
            text = pageLabel(context, paper),
            style = TextStyle(color = InkSoft, fontSize = 12.sp),
            maxLines = 1,
        )
        Spacer(GlanceModifier.height(4.dp))
        // progress comes straight from the entry; Glance draws it as the filled fraction, where 0
        // is empty and 1 is full.
        LinearProgressIndicator(
            progress = paper.progress,
            modifier = GlanceModifier.fillMaxWidth().height(3.dp),
            color = Ink,
            backgroundColor = Track,
        )
    }
}

/**
 * Draws one clickable line per paper for the wide face: the title, cut to one line, takes all
 * width not used by the optional page label after an 8 dp gap.
 */
@Composable
private fun WideRow(context: Context, paper: ContinueReadingEntry) {
    Row(
        modifier =
            GlanceModifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable(open(context, paper)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = paper.title,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
        )
        if (paper.showsPage) {
            Spacer(GlanceModifier.width(8.dp))
            Text(
                text = pageLabel(context, paper),
                style = TextStyle(color = InkSoft, fontSize = 12.sp),
                maxLines = 1,
            )
        }
    }
}

/**
 * Formats the page text from the string resource with page, then pageCount, as its two arguments;
 * for example, page 12 and pageCount 40 are passed in that order.
 */
private fun pageLabel(context: Context, paper: ContinueReadingEntry): String =
    context.getString(R.string.widget_continue_reading_page, paper.page, paper.pageCount)

/**
 * setClass makes the VIEW intent explicit, so the link is delivered to MainActivity as the intent
 * data rather than being resolved against other apps.
 */
private fun open(context: Context, paper: ContinueReadingEntry): Action =
    actionStartActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(paper.link))
            .setClass(context, MainActivity::class.java),
    )

/**
 * Builds the same MAIN/LAUNCHER intent that a launcher icon sends; it is used only when there is
 * no paper to open.
 */
private fun openApp(context: Context): Action =
    actionStartActivity(
        Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER),
    )

/**
 * Next-step face: the work's title, its next step and, when there is one,
 * a line about the deadline. Tapping opens the work.
 */
@Composable
private fun NextStepFace(next: NextStepEntry) {
    val context = LocalContext.current
    val wide = LocalSize.current.width >= ContinueReadingWidget.WIDE.width
    val strings = AndroidHabitStrings.words(context)
    // A null result from deadlineLine means no deadline line is drawn. The day count is computed
    // from the current time in the device's time zone at composition.
    val days =
        strings.deadlineLine(
            NextStepFeed.daysLeft(
                next.deadline,
                System.currentTimeMillis(),
                ZoneId.systemDefault(),
            ),
        )

    Column(
        modifier =
            GlanceModifier
                .fillMaxSize()
                .background(Paper)
                .padding(12.dp)
                .clickable(
                    actionStartActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(next.link))
                            .setClass(context, MainActivity::class.java),
                    ),
                ),
    ) {
        Text(
            text = context.getString(R.string.widget_next_step_name),
            style = TextStyle(color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
        Spacer(GlanceModifier.height(6.dp))
        // The wide layout has more room on each line, so the title and the step are each limited
        // to two lines instead of three.
        Text(
            text = next.title,
            modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
            style = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium),
            maxLines = if (wide) 2 else 3,
        )
        Text(
            text = next.step,
            style = TextStyle(color = InkSoft, fontSize = 12.sp),
            maxLines = if (wide) 2 else 3,
        )
        if (days != null) {
            Spacer(GlanceModifier.height(2.dp))
            Text(
                text = days,
                style = TextStyle(color = InkSoft, fontSize = 12.sp),
                maxLines = 1,
            )
        }
    }
}
