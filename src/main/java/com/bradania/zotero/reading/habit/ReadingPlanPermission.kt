package com.bradania.zotero.reading.habit

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.bradania.zotero.observability.Analytics

/**
 * Tracks the notification permission ask for reading plans.
 */
// Stores its one flag as a plain preference, not in a reading plan.
object ReadingPlanPermission {
    const val ASKED_KEY = "bradania.readingGuide.notificationsAsked"

    /** Whether the app has asked before, denied or not. */
    fun askedBefore(context: Context): Boolean {
        // When the store has no preferences, the flag is read straight from the "reading-habit"
        // file, so an ask is remembered even then.
        val preferences = ReadingHabitStore.preferences
            ?: return context.getSharedPreferences(
                "reading-habit",
                Context.MODE_PRIVATE,
            ).getBoolean(ASKED_KEY, false)
        return preferences.getBoolean(ASKED_KEY, false)
    }

    /** Remember that the ask has been made. */
    fun markAsked(context: Context) {
        // This falls back to the same file name as askedBefore. Change both together, or the flag
        // is written where it is never read.
        val preferences = ReadingHabitStore.preferences
            ?: context.getSharedPreferences("reading-habit", Context.MODE_PRIVATE)
        preferences.edit { putBoolean(ASKED_KEY, true) }
    }

    /** Whether notifications are enabled for the app. */
    fun canDeliver(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Record the answer to the ask and refresh the reading reminders.
     */
    fun answered(context: Context, granted: Boolean) {
        // The answer is logged and signalled first, and the reminders are refreshed last.
        Analytics.notificationPermission(
            Analytics.NotificationAsk.READING_PLAN,
            Analytics.PermissionAnswer.of(granted),
        )
        ReadingHabitSignals.notificationsAnswered(granted)
        ReadingReminderScheduler.refresh(context)
    }
}
