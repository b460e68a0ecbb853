package com.bradania.zotero.reading.habit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reading.guide.ReadingGuideLink
import java.time.ZoneId

/**
 * One open paper's habit state: the plan prompts and the recall prompts.
 */
class ReadingHabitSession(
    private val store: ReadingHabitStore,
    private val progress: (String) -> ReadingGuideProgress = { store.progress(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    // Whether plan prompts are offered; defaults to the edition's setting.
    val plans: Boolean = BradaniaEdition.current.remindsByReadingPlan,
    // Asks for the notification permission; null when the answer is unknown. The plan is made
    // either way.
    private val permission: suspend () -> Boolean? = { null },
    // When false, plans are made without the reminder time page.
    val reminders: Boolean = true,
) {
    var paperKey: String? = null
        private set

    /// True for the sample paper, which is never offered a plan.
    var isSample: Boolean = false
        private set

    /// Called whenever the phase changes.
    var onPhaseChanged: (() -> Unit)? = null

    // Resets every per-paper field so nothing from the previous paper leaks into this one. The
    // plan time falls back to 1200 until a saved plan prefills it.
    fun open(paperKey: String, isSample: Boolean, title: String? = null) {
        this.paperKey = paperKey
        this.isSample = isSample
        this.title = title
        this.habit = store.record(paperKey) ?: ReadingHabitRecord()
        this.phase = Phase.None
        this.currentRecall = null
        this.recallIndex = null
        this.recallDraft = ""
        this.planDate = today
        this.planTime = 1200
    }

    /// Reads the open paper's record again from the store.
    fun reload() {
        paperKey?.let { key -> habit = store.record(key) ?: ReadingHabitRecord() }
    }

    /** Plans are offered for every paper but the sample. */
    val offersPlan: Boolean get() = plans && !isSample

    private var phaseState: Phase by mutableStateOf(Phase.None)

    var phase: Phase
        get() = phaseState
        // Listeners fire only on a real change, so setting the same phase again is silent.
        private set(value) {
            if (phaseState != value) {
                phaseState = value
                onPhaseChanged?.invoke()
            }
        }

    fun show(via: ShowVia): Boolean {
        val key = paperKey ?: return false
        if (!plans) return false
        keepTitle(key)
        // planAskedAt is stamped on the first offer, so the automatic offer appears at most once
        // per paper. FIND never triggers it.
        if (offersPlan && via != ShowVia.FIND && habit.planAskedAt == null) {
            // Stamped even if they say no - we asked.
            habit = store.update(key) { it.copy(planAskedAt = now()) }
            phase = Phase.PlanDeadline
            return true
        }
        return false
    }

    /// Reopens the plan sheet, prefilled from the saved plan.
    fun askPlan() {
        if (!offersPlan) return
        val key = paperKey ?: return
        // Asking from the menu also stamps, so the automatic offer won't follow later.
        if (habit.planAskedAt == null) {
            habit = store.update(key) { it.copy(planAskedAt = now()) }
        }
        // A saved deadline already in the past opens the calendar on today instead.
        planDate = habit.plan?.deadline?.let { saved -> maxOf(saved, today) } ?: today
        planTime = habit.plan?.remindAt ?: 1200
        phase = Phase.PlanDeadline
    }

    // The date being set in the calendar, and the reminder time.
    var planDate: LocalDay by mutableStateOf(LocalDay(1970, 1, 1))
    var planTime: Int by mutableStateOf(1200)
    private var lastChoice: ReadingDeadlineChoice = ReadingDeadlineChoice.NONE

    fun choosePlan(choice: ReadingDeadlineChoice) {
        lastChoice = choice
        when (choice) {
            ReadingDeadlineChoice.NONE -> {
                phase = Phase.None
                ReadingHabitSignals.planSet(choice, 0, false)
            }
            ReadingDeadlineChoice.DATE -> {
                planDate = maxOf(planDate, today)
                phase = Phase.PlanDate
            }
            ReadingDeadlineChoice.TOMORROW, ReadingDeadlineChoice.THIS_WEEK ->
                toTime(ReadingPlanner.deadline(choice, today)!!)
        }
    }

    fun confirmPlanDate() {
        lastChoice = ReadingDeadlineChoice.DATE
        toTime(maxOf(planDate, today))
    }

    private fun toTime(deadline: LocalDay) {
        // Without the time page the plan is saved at once with no reminder, so there is no
        // permission to ask and notificationsOff is false.
        if (reminders) phase = Phase.PlanTime(deadline) else { plan(deadline, null); phase = Phase.PlanMade(false) }
    }

    /**
     * Makes the plan; with a reminder, asks for the notification permission afterwards.
     */
    suspend fun makePlan(deadline: LocalDay, remind: Boolean, permission: suspend () -> Boolean? = this.permission) {
        if (paperKey == null) return
        // The plan is saved before the permission is asked, so a refusal still keeps it.
        plan(deadline, if (remind) planTime else null)
        // Only an explicit false counts as blocked. An unknown answer (null) does not.
        val blocked = if (remind) permission() == false else false
        phase = Phase.PlanMade(blocked)
    }

    private fun plan(deadline: LocalDay, remindAt: Int?) {
        val key = paperKey ?: return
        // Read once so the plan and the day count use the same day, even across midnight.
        val today = today
        val plan = ReadingPlanner.make(progress(key), deadline, remindAt, today, now())
        // A paper opened without a title keeps its stored one.
        habit = store.update(key) { it.copy(title = title ?: it.title, plan = plan) }
        // The +1 counts today itself: if daysUntil is 0 for the same day, a deadline of today
        // reports 1.
        ReadingHabitSignals.planSet(lastChoice, today.daysUntil(plan.deadline) + 1, remindAt != null)
    }

    /// Closes the sheet after the plan result.
    fun continueAfterPlan() {
        phase = Phase.None
    }

    /// Where the plan stands. Null without an open paper or a plan.
    val planStanding: ReadingPlanner.Standing?
        get() {
            val key = paperKey ?: return null
            val plan = habit.plan ?: return null
            return ReadingPlanner.standing(plan, progress(key), today)
        }

    fun planLine(words: ReadingHabitWords): String? = words.planLine(planStanding, habit.plan?.deadline)

    /** Records reading activity for today, and keeps the title. */
    fun noteActivity() {
        val key = paperKey ?: return
        if (!plans) return
        habit = store.update(key) { it.notingActivity(today).copy(title = title ?: it.title) }
    }

    /** Keeps the open figure's label; stored only when it changes. */
    fun noteFigure(label: String?) {
        val key = paperKey ?: return
        if (!plans) return
        // Null or blank labels are ignored and never clear the stored one.
        val trimmed = label?.trim()?.ifEmpty { null } ?: return
        if (habit.figureLabel != trimmed) habit = store.update(key) { it.copy(figureLabel = trimmed) }
    }

    /** Schedules the recall once the paper has been read. */
    fun paperRead(readAt: Long) {
        val key = paperKey ?: return
        if (!offersPlan) return
        habit = store.update(key) { it.schedulingRecall(readAt, zone) }
    }

    fun showRecallIfDue(via: ReadingHabitSignals.RecallVia): Boolean {
        val key = paperKey ?: return false
        if (!plans) return false
        // With no recall open for today, nothing is shown.
        val index = ReadingRecall.openIndex(habit.recall, today) ?: return false
        val entry = habit.recall[index]
        // Record that we showed it before anything else, so reopening can't show or count twice. Guarded
        // so a prompt shown already is not counted again.
        if (entry.shownAt == null) {
            val at = now()
            habit = store.update(key) { current ->
                if (index in current.recall.indices && current.recall[index].shownAt == null) {
                    val updated = current.recall.toMutableList()
                    updated[index] = updated[index].copy(shownAt = at)
                    current.copy(recall = updated)
                } else current
            }
            // Only the first showing counts.
            ReadingHabitSignals.recallShown(entry.after, via)
        }
        recallIndex = index
        // Read back after the update so the entry carries its shownAt stamp.
        currentRecall = habit.recall[index]
        recallDraft = ""
        phase = Phase.Recall
        return true
    }

    fun answerRecall(text: String) {
        val key = paperKey ?: return
        val index = recallIndex ?: return
        val at = now()
        habit = store.update(key) {
            // Answering also counts as reading activity for today.
            it.copy(recall = ReadingRecall.answer(text, index, it.recall, at)).notingActivity(today)
        }
        // Show the saved answer next to the revealed recall.
        habit.recall.getOrNull(index)?.let { saved ->
            currentRecall = saved
            ReadingHabitSignals.recallAnswered(saved.after, saved.answer != null)
            phase = Phase.RecallReview
        }
    }

    fun endRecall() {
        phase = Phase.None
        currentRecall = null
        recallIndex = null
    }

    // MARK: - Follow a Bradania link

    /** @return where it would open; anything other than None means it opens, one step or a recall. */
    fun follow(target: ReadingGuideLink.Target): Followed {
        // Links only act when they name the paper that is open.
        if (target.paperKey != paperKey) return Followed.NONE
        if (target.open == ReadingGuideLink.Open.RECALL) {
            // Any source other than LIBRARY counts as a reminder.
            val via = if (target.via == ReadingGuideLink.Via.LIBRARY) ReadingHabitSignals.RecallVia.LIBRARY else ReadingHabitSignals.RecallVia.REMINDER
            // A recall link with nothing due falls through and opens a step instead.
            if (showRecallIfDue(via)) return Followed.RECALL
        }
        // A step is opening, so a prompt already showing steps aside.
        phase = Phase.None
        return Followed.STEP
    }

    enum class Followed { NONE, STEP, RECALL }

    // Six prompts, one on screen, so they share one stage.
    sealed interface Phase {
        data object None : Phase
        /** The deadline page; choosing on it leads to PlanDate or PlanTime. */
        data object PlanDeadline : Phase
        /** The calendar for a date other than the shortcuts. */
        data object PlanDate : Phase
        /** The time page for a deadline already chosen. */
        data class PlanTime(val deadline: LocalDay) : Phase
        /** The plan went in. True if a reminder was asked but notifications are blocked. */
        data class PlanMade(val notificationsOff: Boolean) : Phase
        data object Recall : Phase
        /** The draft was kept and the recall revealed - judging yourself against it. */
        data object RecallReview : Phase
    }

    /** Where a show request came from; FIND never offers a plan. */
    enum class ShowVia { OFFER, MENU, FIND }

    private var recallIndex: Int? = null
    var currentRecall: RecallEntry? by mutableStateOf(null)
        private set
    var recallDraft: String by mutableStateOf("")

    // Recomputed from now() in the given zone on each read, so it rolls over at that zone's
    // midnight.
    val today: LocalDay get() = LocalDay.of(now(), zone)

    /** True while any prompt is showing. */
    val isActive: Boolean get() = phase != Phase.None

    /** The title the paper was opened with. */
    private var title: String? = null

    /// The open paper's stored record.
    var habit: ReadingHabitRecord by mutableStateOf(ReadingHabitRecord())
        private set

    private fun keepTitle(key: String) {
        // Blank titles are never stored, and an unchanged title causes no write.
        val trimmed = title?.trim()?.ifEmpty { null } ?: return
        if (habit.title != trimmed) habit = store.update(key) { it.copy(title = trimmed) }
    }
}
