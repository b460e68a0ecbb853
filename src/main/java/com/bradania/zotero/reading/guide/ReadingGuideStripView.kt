package com.bradania.zotero.reading.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.reading.habit.ReadingDeadlineChoice
import com.bradania.zotero.reading.habit.ReadingHabitSession
import kotlinx.coroutines.launch

/**
 * The guide's strip over the page: the offer, then the current step with its next move; while the
 * reading plan asks, its deadline, reminder and saved prompts.
 */
@Composable
internal fun ReadingGuideStripView(
    session: ReadingGuideSession,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
    modifier: Modifier = Modifier,
) {
    val phase = session.phase
    val step = session.state.step
    val habit = session.habit
    val scope = rememberCoroutineScope()
    Surface(modifier, shape = MaterialTheme.shapes.large, tonalElevation = 6.dp, shadowElevation = 4.dp) {
        // The reading plan's prompts take the strip while the habit session asks.
        if (habit != null && habit.isActive) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                val plan = habit.phase
                Text(words.text("reader.guide.plan.header"), style = MaterialTheme.typography.labelMedium)
                Text(
                    when (plan) {
                        is ReadingHabitSession.Phase.PlanTime -> words.text("reader.guide.plan.time_ask")
                        is ReadingHabitSession.Phase.PlanMade ->
                            words.text(if (plan.notificationsOff) "reader.guide.plan.notifications_off" else "reader.guide.plan.made")
                        else -> words.text("reader.guide.plan.ask")
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    when (plan) {
                        is ReadingHabitSession.Phase.PlanTime -> {
                            val ask = actions.askNotifications
                            TextButton(onClick = {
                                scope.launch { if (ask != null) planTimeContentWithAsk(habit, plan.deadline, ask) else planTimeContentPlain(habit, plan.deadline) }
                            }) { Text(words.text("reader.guide.plan.time_confirm")) }
                            TextButton(onClick = { scope.launch { planTimeContentPlain(habit, plan.deadline) } }) {
                                Text(words.text("reader.guide.plan.time_none"))
                            }
                        }
                        is ReadingHabitSession.Phase.PlanMade ->
                            TextButton(onClick = habit::continueAfterPlan) { Text(words.text("reader.guide.action.continue")) }
                        else -> PLAN_CHOICES.forEach { (choice, key) ->
                            TextButton(onClick = { habit.choosePlan(choice) }) { Text(words.text(key)) }
                        }
                    }
                }
            }
            return@Surface
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            when (phase) {
                ReadingGuideSession.Phase.Offer -> {
                    Text(words.text("reader.guide.offer.title"), style = MaterialTheme.typography.titleSmall)
                    Text(words.text("reader.guide.offer.body"), style = MaterialTheme.typography.bodyMedium)
                }
                is ReadingGuideSession.Phase.Finding ->
                    Text(words.fieldName(phase.field), style = MaterialTheme.typography.bodyMedium)
                else -> {
                    Text(words.text("reader.guide.pass.${step.pass}"), style = MaterialTheme.typography.labelMedium)
                    Text(words.text("reader.guide.step.${STEP_KEYS[step]}"), style = MaterialTheme.typography.bodyMedium)
                }
            }
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                when (phase) {
                    ReadingGuideSession.Phase.Offer ->
                        TextButton(onClick = { session.show(GuideVia.OFFER) }) { Text(words.text("reader.guide.offer.start")) }
                    is ReadingGuideSession.Phase.Finding ->
                        TextButton(onClick = actions.stopFinding) { Text(words.text("reader.guide.action.cancel_find")) }
                    ReadingGuideSession.Phase.Step -> {
                        STEP_SECTIONS[step]?.let(session::sectionLanding)?.let { landing ->
                            TextButton(onClick = { actions.land(landing) }) { Text(words.text("reader.guide.action.section")) }
                        }
                        if (step != ReadingGuide.Step.DONE) {
                            TextButton(onClick = session::advance) { Text(words.text("reader.guide.action.next")) }
                        }
                    }
                    else -> TextButton(onClick = session::continueAfterCheck) { Text(words.text("reader.guide.action.continue")) }
                }
                TextButton(onClick = session::close) { Text(words.close()) }
            }
        }
    }
}

/** The deadlines the plan prompt offers, with their labels. */
private val PLAN_CHOICES = listOf(
    ReadingDeadlineChoice.TOMORROW to "reader.guide.plan.tomorrow",
    ReadingDeadlineChoice.THIS_WEEK to "reader.guide.plan.this_week",
    ReadingDeadlineChoice.NONE to "reader.guide.plan.no_deadline",
)

private val STEP_KEYS = mapOf(
    ReadingGuide.Step.TITLE to "title", ReadingGuide.Step.ABSTRACT to "abstract",
    ReadingGuide.Step.FIGURES to "figures", ReadingGuide.Step.CONCLUSION to "conclusion",
    ReadingGuide.Step.SUMMARY to "summary", ReadingGuide.Step.FIGURE_LINKS to "figure_links",
    ReadingGuide.Step.FIVE_ITEMS to "five", ReadingGuide.Step.METHODS to "methods", ReadingGuide.Step.DONE to "done",
)

private val STEP_SECTIONS = mapOf(
    ReadingGuide.Step.ABSTRACT to SectionExtractor.Canon.ABSTRACT,
    ReadingGuide.Step.CONCLUSION to SectionExtractor.Canon.CONCLUSION,
    ReadingGuide.Step.METHODS to SectionExtractor.Canon.METHODS,
)
