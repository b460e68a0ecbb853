package com.bradania.zotero.reading.habit

import com.bradania.zotero.observability.Analytics

/**
 * Analytics signals for the reading habit. Every value is sent in a coarse,
 * bucketed form.
 */
object ReadingHabitSignals {

  enum class RecallVia(val wire: String) {
    PAPER("paper"),

    LIBRARY("library"),

    REMINDER("reminder"),
  }

  /**
   * `days` and `remind` are only sent for a plan with a deadline; `days` goes
   * through [dayBucket].
   */
  fun planSet(
    deadline: ReadingDeadlineChoice,
    days: Int,
    remind: Boolean,
  ) {
    Analytics.signal(
      "Guide.planSet",
      buildMap {
        put("deadline", deadline.wire)
        // A plan without a deadline sends only `deadline`; `days` and `remind` are left out.
        if (deadline != ReadingDeadlineChoice.NONE) {
          put("days", dayBucket(days))
          put("remind", flag(remind))
        }
      },
    )
  }

  /** Groups a day count into coarse buckets. */
  fun dayBucket(days: Int): String =
    when {
      // Zero and negative counts also land in "1". For example, 5 days gives "3_7" and 15 gives
      // "15+".
      days < 2 -> "1"
      days == 2 -> "2"
      days <= 7 -> "3_7"
      days <= 14 -> "8_14"
      else -> "15+"
    }

  fun notificationsAnswered(allowed: Boolean) {
    Analytics.signal("Guide.notificationsAnswered", mapOf("allowed" to flag(allowed)))
  }

  /** `via` reports which surface showed the recall card. */
  fun recallShown(after: Int, via: RecallVia) {
    // `day` only ever carries "3" or "7", as [dayOf] picks it.
    Analytics.signal("Guide.recallShown", mapOf("day" to dayOf(after), "via" to via.wire))
  }

  /** [written] picks the `mode`: `text` or `recall_only`. */
  fun recallAnswered(after: Int, written: Boolean) {
    Analytics.signal(
      "Guide.recallAnswered",
      mapOf("day" to dayOf(after), "mode" to if (written) "text" else "recall_only"),
    )
  }

  fun weekShown(papers: Int, sittings: Int) {
    // For example, 12 papers and -1 sittings go out as "10+" and "0".
    Analytics.signal(
      "Guide.weekShown",
      mapOf("papers" to count(papers), "sittings" to count(sittings)),
    )
  }

  /** Caps at `10+` and clamps negatives to 0. */
  fun count(count: Int): String = if (count >= 10) "10+" else "${count.coerceAtLeast(0)}"

  /** Anything from 7 on reads as the 7, the rest as the 3. */
  private fun dayOf(after: Int): String = if (after >= 7) "7" else "3"

  /**
   * Booleans go out as "1" or "0".
   */
  private fun flag(value: Boolean): String = if (value) "1" else "0"
}
