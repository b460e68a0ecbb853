package com.bradania.zotero.reading.habit

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideStore
import java.io.File
import java.time.Instant

/**
 * Keeps the habit inside the paper's [ReadingGuide.State] rather than in a
 * second file. Every write goes through [ReadingGuideStore.update].
 */
class ReadingHabitStore(private val guide: ReadingGuideStore, private val clock: () -> Long = { System.currentTimeMillis() }) {
  constructor(file: File, clock: () -> Long = { System.currentTimeMillis() }) : this(ReadingGuideStore(file), clock)

  /** Forwards listener registration to the guide store. */
  val listeners = Listeners()

  inner class Listeners {
    operator fun plusAssign(listener: (paperKey: String) -> Unit) = guide.addListener(listener)

    operator fun minusAssign(listener: (paperKey: String) -> Unit) = guide.removeListener(listener)
  }

  fun record(paperKey: String): ReadingHabitRecord? = guide.state(paperKey)?.habit()

  // A paper with no state reads as a default GuideProgress.
  fun progress(paperKey: String): ReadingGuideProgress = guide.state(paperKey)?.progress() ?: GuideProgress()

  fun all(): Map<String, ReadingHabitRecord> = guide.all().mapValues { it.value.habit() }

  /** Every paper in the guide store, with its progress and its habit record. */
  fun papers(): List<ReadingPaper> =
    guide.all().map { (key, state) -> ReadingPaper(key = key, progress = state.progress(), habit = state.habit()) }

  /**
   * Reads and writes the habit against whatever the paper holds at the moment of
   * the write, and hands back what was kept.
   *
   * Nothing is written when nothing changed.
   */
  fun update(paperKey: String, change: (ReadingHabitRecord) -> ReadingHabitRecord): ReadingHabitRecord {
    var kept: ReadingHabitRecord? = null
    guide.update(paperKey) { state ->
      val now = state.habit()
      val next = change(now)
      // An unchanged record keeps its old updatedAt and is handed back as is.
      if (next == now) {
        kept = now
        null
      } else {
        // One clock reading stamps both the habit record and the guide state, so the two times
        // match.
        val at = clock()
        kept = next.copy(updatedAt = at)
        state.withHabit(next).copy(updatedAt = Instant.ofEpochMilli(at))
      }
    }
    // This holds only if guide.update ran the block before returning; otherwise it throws
    // IllegalArgumentException.
    return requireNotNull(kept)
  }

  /**
   * Stamps the recall entry at [index] as shown at [at], once. An index out of
   * range leaves the record unchanged.
   */
  fun markRecallShown(paperKey: String, index: Int, at: Long): ReadingHabitRecord = update(paperKey) { record ->
    if (index !in record.recall.indices || record.recall[index].shownAt != null) {
      /**
       * An entry that was already shown keeps its first stamp, and the equal record makes update
       * write nothing.
       */
      record
    } else {
      record.copy(
        recall = record.recall.toMutableList().also { it[index] = it[index].copy(shownAt = at) },
      )
    }
  }

  companion object {
    const val PREFS = "reading-habit"

    @Volatile
    private var shared: ReadingHabitStore? = null

    @Volatile
    private var prefs: SharedPreferences? = null
    val live: ReadingHabitStore? get() = shared

    /** Preferences for the habit, set by [init] or [use]. */
    val preferences: SharedPreferences? get() = prefs

    /** Reuses the shared guide store when there is one. */
    fun init(context: Context) {
      val app = context.applicationContext
      // Only empty slots are filled, so a store or preferences set by [use] survive a later init.
      // Reusing ReadingGuideStore.shared keeps habit and guide on one store object.
      if (shared == null) shared = ReadingHabitStore(ReadingGuideStore.shared ?: ReadingGuideStore(ReadingGuideStore.fileUnder(app.filesDir)))
      if (prefs == null) prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Replaces the shared store and preferences. */
    fun use(store: ReadingHabitStore?, preferences: SharedPreferences? = null) {
      // Both are overwritten, null included; a later init refills whichever one is null.
      shared = store
      prefs = preferences
    }
  }
}
