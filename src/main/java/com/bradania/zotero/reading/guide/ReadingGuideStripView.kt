/*
 * The guide strip floats over the page and picks what to draw from the session: while the habit
 * session is active its plan and recall prompts take the whole strip, and otherwise the session's
 * phase chooses a phase view or, for Step and Hidden, the step view. StepView builds the step's
 * heading, per-step content and a row of moves whose members depend on the step, keeping only
 * whether the pass picker is open as local state. HabitPrompt walks the habit session's recall and
 * plan phases, running plan-time work in a coroutine scope tied to the composition. The tables at
 * the end map steps to string-key suffixes and to the sections a step can land on, and list the
 * deadline choices the plan prompt offers.
 */
package com.bradania.zotero.reading.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.export.SectionExtractor
import com.bradania.zotero.observability.GuideVia
import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingDeadlineChoice
import com.bradania.zotero.reading.habit.ReadingHabitSession
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * The guide's strip over the page: the offer, the current step with its moves, and each of the
 * session's other phases (finding, the check, own words, the comparison, the review); while the
 * habit session asks, its plan and recall prompts.
 */
@Composable
internal fun ReadingGuideStripView(
    session: ReadingGuideSession,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
    modifier: Modifier = Modifier,
    /** The selected abbreviation's definition, offered on the step while there is one. */
    definition: AbbreviationDefinition? = null,
) {
    // Phase and habit are read once at the top, so one composition draws a single consistent
    // branch.
    val phase = session.phase
    val habit = session.habit
    // Tonal and shadow elevation set the strip apart from the page beneath it.
    Surface(modifier, shape = MaterialTheme.shapes.large, tonalElevation = 6.dp, shadowElevation = 4.dp) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The habit's prompts take the strip while the habit session asks.
            if (habit != null && habit.isActive) {
                // An active habit wins over every guide phase, the offer included.
                HabitPrompt(session, habit, words, actions)
                // Returning from the Column lambda skips the phase content while keeping the
                // Surface and padding around the prompt.
                return@Column
            }
            // Every phase is covered, so a new phase must get a branch here.
            when (phase) {
                ReadingGuideSession.Phase.Offer -> {
                    Text(words.text("reader.guide.offer.title"), style = MaterialTheme.typography.titleSmall)
                    Text(words.text("reader.guide.offer.body"), style = MaterialTheme.typography.bodyMedium)
                    StripButtons(session, words) {
                        // GuideVia.OFFER tells the session the guide was started from this offer.
                        TextButton(onClick = { session.show(GuideVia.OFFER) }) { Text(words.text("reader.guide.offer.start")) }
                    }
                }
                is ReadingGuideSession.Phase.Finding -> FindingView(session, phase.field, words, actions)
                is ReadingGuideSession.Phase.Checked -> CheckedView(session, phase, words, actions)
                is ReadingGuideSession.Phase.Kept -> {
                    Text(words.fieldName(phase.field), style = MaterialTheme.typography.labelMedium)
                    Text(words.text("reader.guide.check.kept"), style = MaterialTheme.typography.bodyMedium)
                    OwnWordsOffer(session, phase.field, words, actions)
                }
                is ReadingGuideSession.Phase.OwnWords -> OwnWordsView(session, phase.field, words, actions)
                is ReadingGuideSession.Phase.Handwriting -> HandwritingView(session, phase.field, words, actions)
                is ReadingGuideSession.Phase.Compare -> CompareView(session, phase.field, words, actions)
                is ReadingGuideSession.Phase.Review -> ReviewView(session, phase.index, words, actions)
                ReadingGuideSession.Phase.ReviewDone -> ReviewDoneView(session, words)
                // Hidden draws the same step view as Step.
                ReadingGuideSession.Phase.Step, ReadingGuideSession.Phase.Hidden -> StepView(session, words, actions, definition)
            }
        }
    }
}

/** The row of a phase's buttons, wrapping on narrow screens, with the guide's close at its end. */
@Composable
internal fun StripButtons(session: ReadingGuideSession, words: ReadingGuideWords, content: @Composable () -> Unit) {
    // The phase's moves come first and close is added after them, so close always ends the row,
    // whichever moves are present.
    FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        content()
        TextButton(onClick = session::close) { Text(words.close()) }
    }
}

/**
 * The current step: its pass and sentence, the lesson's note, the step's own content (the summary
 * field, the figure links, the five items) and its moves, with the pass choice, the review, the
 * reading plan and a selected abbreviation's definition where they apply.
 */
@Composable
private fun StepView(
    session: ReadingGuideSession,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
    definition: AbbreviationDefinition?,
) {
    val step = session.state.step
    val habit = session.habit
    // The pass picker's open state is local and resets whenever StepView leaves composition, for
    // example on a switch to finding.
    var choosingPass by remember { mutableStateOf(false) }
    // The pass number becomes the key suffix: pass 2 reads "reader.guide.pass.2".
    Text(words.text("reader.guide.pass.${step.pass}"), style = MaterialTheme.typography.labelMedium)
    // STEP_KEYS supplies the suffix, for example FIVE_ITEMS gives "reader.guide.step.five".
    Text(words.text("reader.guide.step.${STEP_KEYS[step]}"), style = MaterialTheme.typography.bodyMedium)
    // A lesson's note for this step shows under the step sentence when the session has one.
    session.lessonNote(step)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // A course reading says what it is about where the walk begins.
    if (step == ReadingGuide.Step.TITLE) {
        session.lessonAbout?.let { about ->
            Text(words.text("reader.guide.course.about"), style = MaterialTheme.typography.labelMedium)
            Text(about, style = MaterialTheme.typography.bodySmall)
        }
        // Only the presence of readUpToPage is checked; the page number itself is not passed to
        // the text.
        if (session.course?.meta?.readUpToPage != null) {
            Text(words.text("reader.guide.course.read_up_to"), style = MaterialTheme.typography.bodySmall)
        }
    }
    when (step) {
        // The summary draft lives on the session, so it outlives this view and is there when
        // save-and-advance runs.
        ReadingGuide.Step.SUMMARY -> OutlinedTextField(
            value = session.summaryDraft,
            onValueChange = { session.summaryDraft = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(words.text("reader.guide.step.summary.placeholder")) },
        )
        ReadingGuide.Step.FIGURE_LINKS -> FigureLinks(session, words)
        ReadingGuide.Step.FIVE_ITEMS -> FiveItems(session, words, actions)
        // The remaining-passes note shows while fewer than three passes are complete: with 2 of 3
        // done it shows, with 3 it does not.
        ReadingGuide.Step.DONE ->
            if (session.state.completedPasses.size < 3) {
                Text(words.text("reader.guide.step.done.remaining"), style = MaterialTheme.typography.bodySmall)
            }
        else -> Unit
    }
    // The plan line needs both habit words and a habit session; if either is missing, or planLine
    // gives null, nothing is drawn.
    words.habitWords()?.let { habitWords -> habit?.planLine(habitWords) }?.let {
        Text(it, style = MaterialTheme.typography.bodySmall)
    }
    if (session.showsRoleLegend) RoleLegend(words)
    // The definition shows as "short: long" while a selected abbreviation has one.
    definition?.let { Text("${it.shortForm}: ${it.longForm}", style = MaterialTheme.typography.bodySmall) }
    // The finished guide offers its passes again.
    if (choosingPass || step == ReadingGuide.Step.DONE) {
        // The picker opens on request, or by itself at DONE so the finished guide can start
        // another pass.
        Text(words.text("reader.guide.pass.choose"), style = MaterialTheme.typography.labelMedium)
        // Picking a pass closes the picker before the session moves, so the picker does not stay
        // open on the new step.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..3).forEach { pass ->
                TextButton(onClick = {
                    choosingPass = false
                    session.go(pass)
                }) { Text(words.text("reader.guide.pass.$pass")) }
            }
        }
    }
    // The moves come in a fixed order: section, figures, figure or citing, save or next,
    // definition, review, plan, then the pass toggle.
    StripButtons(session, words) {
        // A section move needs the step in STEP_SECTIONS and a landing from the session for that
        // section; either missing leaves it out.
        STEP_SECTIONS[step]?.let(session::sectionLanding)?.let { landing ->
            TextButton(onClick = { actions.land(landing) }) { Text(words.text("reader.guide.action.section")) }
        }
        if (step == ReadingGuide.Step.FIGURES) {
            // Only the figures step offers the figure list.
            TextButton(onClick = actions.openFigures) { Text(words.text("reader.guide.action.open_figures")) }
        }
        if (step == ReadingGuide.Step.FIGURE_LINKS) {
            // Figure moves need a current figure; the citing move also needs at least one
            // citation.
            session.currentFigure?.let { figure ->
                TextButton(onClick = { actions.land(figure.landing) }) { Text(words.text("reader.guide.action.figure")) }
                if (figure.citations.isNotEmpty()) {
                    // Each tap asks the session for a citation and lands only when it returns one.
                    TextButton(onClick = { session.nextCitation()?.let(actions.land) }) {
                        Text(words.text("reader.guide.action.citing"))
                    }
                }
            }
        }
        // The summary step offers save-and-advance or skip, which advances without saving; the
        // other steps except DONE get plain next, and DONE has no advance.
        if (step == ReadingGuide.Step.SUMMARY) {
            TextButton(onClick = session::saveSummaryAndAdvance) { Text(words.text("reader.guide.action.save_summary")) }
            TextButton(onClick = session::advance) { Text(words.text("reader.guide.action.skip")) }
        } else if (step != ReadingGuide.Step.DONE) {
            TextButton(onClick = session::advance) { Text(words.text("reader.guide.action.next")) }
        }
        // The definition move passes the shown definition to actions.
        definition?.let { shown ->
            TextButton(onClick = { actions.showDefinition(shown) }) { Text(words.text("reader.guide.definition.go")) }
        }
        // The review label switches to "again" once the session holds a review record.
        if (session.offersReview) {
            TextButton(onClick = session::startReview) {
                Text(words.text(if (session.reviewRecord == null) "reader.guide.review.header" else "reader.guide.review.again"))
            }
        }
        // offersPlan is compared with true, so a null habit also hides the plan move.
        if (habit?.offersPlan == true) {
            TextButton(onClick = habit::askPlan) { Text(words.text("reader.guide.plan.header")) }
        }
        // At DONE the toggle is hidden because the picker is already showing.
        if (step != ReadingGuide.Step.DONE) {
            TextButton(onClick = { choosingPass = !choosingPass }) { Text(words.text("reader.guide.pass.choose")) }
        }
    }
}

/** The figure-links step: which figure to look at, or why there is none yet. */
@Composable
private fun FigureLinks(session: ReadingGuideSession, words: ReadingGuideWords) {
    val context = session.context
    // The LaunchedEffect below is keyed on the label, so noteFigure runs only when the label
    // changes, including to null.
    val figure = session.currentFigure
    // The habit keeps the figure being read, for its next-step line and reminders.
    LaunchedEffect(figure?.label) { session.habit?.noteFigure(figure?.label) }
    // The checks run in order: no context gives waiting, a context with no figures gives
    // no_figures, no current figure or one without citations gives none, and otherwise the
    // figure's label fills the next-figure text.
    Text(
        when {
            context == null -> words.text("reader.guide.step.figure_links.waiting")
            context.figures.isEmpty() -> words.text("reader.guide.step.figure_links.no_figures")
            figure == null || figure.citations.isEmpty() -> words.text("reader.guide.step.figure_links.none")
            else -> words.text("reader.guide.next.figure", figure.label)
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The five things to find, each with its find or found move. */
@Composable
private fun FiveItems(session: ReadingGuideSession, words: ReadingGuideWords, actions: ReadingGuideActions) {
    val state = session.state
    Text(words.text("reader.guide.five.label"), style = MaterialTheme.typography.labelMedium)
    // One row per PaperCardField, in declaration order.
    PaperCardField.entries.forEach { field ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(words.fieldName(field), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // A found field offers to show what was found; an unfound one offers to start finding
            // it.
            if (state.isFound(field)) {
                TextButton(onClick = { actions.showFound(field) }) { Text(words.text("reader.guide.five.found_row")) }
            } else {
                TextButton(onClick = { actions.find(field) }) { Text(words.text("reader.guide.five.find_row")) }
            }
        }
    }
    // The all-found line shows only when every field is found, for example 5 of 5.
    if (state.foundCount == PaperCardField.entries.size) {
        Text(words.text("reader.guide.step.five.all"), style = MaterialTheme.typography.bodySmall)
    }
}

/** The paragraph roles' colours, shown once with the first marks. */
@Composable
private fun RoleLegend(words: ReadingGuideWords) {
    Text(words.text("reader.guide.roles.legend"), style = MaterialTheme.typography.labelMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // One coloured dot and name per paragraph role, in declaration order.
        ReadingGuide.ParagraphRole.entries.forEach { role ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The role's rgb triple is unpacked into the three colour components.
                val (red, green, blue) = role.rgb
                Box(Modifier.size(10.dp).background(Color(red, green, blue), CircleShape))
                Text(words.roleName(role), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The habit session's prompts: the plan's deadline, own date, reminder time and saved note, and
 * the recall question with the answer given.
 */
@Composable
private fun HabitPrompt(
    session: ReadingGuideSession,
    habit: ReadingHabitSession,
    words: ReadingGuideWords,
    actions: ReadingGuideActions,
) {
    // The scope belongs to this composition, so plan-time work launched from it is cancelled if
    // the prompt leaves composition.
    val scope = rememberCoroutineScope()
    when (val prompt = habit.phase) {
        ReadingHabitSession.Phase.Recall -> {
            Text(words.text("reader.guide.recall.header"), style = MaterialTheme.typography.labelMedium)
            // From the week's recall on, the question says a week has passed.
            val after = habit.currentRecall?.after ?: 0
            Text(words.text(if (after >= 7) "reader.guide.recall.ask.7" else "reader.guide.recall.ask.3"), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = habit.recallDraft,
                onValueChange = { habit.recallDraft = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(words.text("reader.guide.recall.placeholder")) },
            )
            FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The answer sent is the draft as typed, possibly empty.
                TextButton(onClick = { habit.answerRecall(habit.recallDraft) }) { Text(words.text("reader.guide.recall.review")) }
                // Close here ends the recall on the habit session, not the guide.
                TextButton(onClick = habit::endRecall) { Text(words.close()) }
            }
        }
        ReadingHabitSession.Phase.RecallReview -> {
            Text(words.text("reader.guide.recall.header"), style = MaterialTheme.typography.labelMedium)
            Text(words.text("reader.guide.recall.yours"), style = MaterialTheme.typography.labelMedium)
            habit.currentRecall?.answer?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            // The answer is set against what was found in the paper.
            val found = PaperCardField.entries.filter(session.state::isFound).mapNotNull(actions.foundText)
            // With nothing found, a notice stands in for the list.
            if (found.isEmpty()) Text(words.text("reader.guide.recall.no_highlight"), style = MaterialTheme.typography.bodySmall)
            found.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            TextButton(onClick = habit::endRecall) { Text(words.text("reader.guide.action.continue")) }
        }
        ReadingHabitSession.Phase.PlanDate -> {
            Text(words.text("reader.guide.plan.header"), style = MaterialTheme.typography.labelMedium)
            // The date phase draws its own picker and confirm move, without the shared button row.
            PlanDatePicker(habit, words)
        }
        else -> {
            // The remaining plan phases share one header, one text and one row.
            Text(words.text("reader.guide.plan.header"), style = MaterialTheme.typography.labelMedium)
            // PlanTime asks for the time, PlanMade says whether notifications are off, and any
            // other phase asks for the deadline.
            Text(
                when (prompt) {
                    is ReadingHabitSession.Phase.PlanTime -> words.text("reader.guide.plan.time_ask")
                    is ReadingHabitSession.Phase.PlanMade ->
                        words.text(if (prompt.notificationsOff) "reader.guide.plan.notifications_off" else "reader.guide.plan.made")
                    else -> words.text("reader.guide.plan.ask")
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                when (prompt) {
                    is ReadingHabitSession.Phase.PlanTime -> {
                        // Without an askNotifications callback, confirm takes the same plain path
                        // as the no-time button.
                        val ask = actions.askNotifications
                        TextButton(onClick = {
                            scope.launch { if (ask != null) planTimeContentWithAsk(habit, prompt.deadline, ask) else planTimeContentPlain(habit, prompt.deadline) }
                        }) { Text(words.text("reader.guide.plan.time_confirm")) }
                        // The no-time move always takes the plain path, whether or not
                        // notifications can be asked for.
                        TextButton(onClick = { scope.launch { planTimeContentPlain(habit, prompt.deadline) } }) {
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
    }
}

/**
 * The plan's own date: a date field (with the calendar a tap away) that starts on the session's
 * date and takes today or later, then the session confirms it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlanDatePicker(habit: ReadingHabitSession, words: ReadingGuideWords) {
    // today is read from the habit and keys the remembered FromDay, so the picker's lower limit
    // moves with it.
    val today = habit.today
    // The picker counts days as UTC midnights.
    val picker = rememberDatePickerState(
        initialSelectedDateMillis = habit.planDate.start(ZoneOffset.UTC),
        initialDisplayMode = DisplayMode.Input,
        selectableDates = remember(today) { FromDay(today) },
    )
    // The picker opens in input mode; its title carries the plan's date label.
    DatePicker(
        state = picker,
        title = { Text(words.text("reader.guide.plan.date_label"), Modifier.padding(start = 24.dp, top = 16.dp)) },
    )
    // A selected day is read back at UTC midnight into planDate; with no selection planDate keeps
    // its value, and confirmPlanDate runs either way.
    TextButton(onClick = {
        picker.selectedDateMillis?.let { habit.planDate = LocalDay.of(it, ZoneOffset.UTC) }
        habit.confirmPlanDate()
    }) { Text(words.text("reader.guide.plan.date_confirm")) }
}

/** The days from [first] on, which a plan's deadline may fall on. */
@OptIn(ExperimentalMaterial3Api::class)
private class FromDay(private val first: LocalDay) : SelectableDates {
    /** Whether the UTC midnight [utcTimeMillis] falls on [first] or later. */
    override fun isSelectableDate(utcTimeMillis: Long): Boolean = LocalDay.of(utcTimeMillis, ZoneOffset.UTC) >= first

    /** Whether [year] reaches [first]. */
    override fun isSelectableYear(year: Int): Boolean = year >= first.year
}

/** The deadlines the plan prompt offers, with their labels. */
private val PLAN_CHOICES = listOf(
    ReadingDeadlineChoice.TOMORROW to "reader.guide.plan.tomorrow",
    ReadingDeadlineChoice.THIS_WEEK to "reader.guide.plan.this_week",
    ReadingDeadlineChoice.DATE to "reader.guide.plan.pick_date",
    ReadingDeadlineChoice.NONE to "reader.guide.plan.no_deadline",
)

/**
 * Suffixes for the step strings; FIGURE_LINKS and FIVE_ITEMS use "figure_links" and "five", which
 * FigureLinks and FiveItems also build on.
 */
private val STEP_KEYS = mapOf(
    ReadingGuide.Step.TITLE to "title", ReadingGuide.Step.ABSTRACT to "abstract",
    ReadingGuide.Step.FIGURES to "figures", ReadingGuide.Step.CONCLUSION to "conclusion",
    ReadingGuide.Step.SUMMARY to "summary", ReadingGuide.Step.FIGURE_LINKS to "figure_links",
    ReadingGuide.Step.FIVE_ITEMS to "five", ReadingGuide.Step.METHODS to "methods", ReadingGuide.Step.DONE to "done",
)

/**
 * Only these three steps get a section move; every other step finds no entry here.
 */
private val STEP_SECTIONS = mapOf(
    ReadingGuide.Step.ABSTRACT to SectionExtractor.Canon.ABSTRACT,
    ReadingGuide.Step.CONCLUSION to SectionExtractor.Canon.CONCLUSION,
    ReadingGuide.Step.METHODS to SectionExtractor.Canon.METHODS,
)
