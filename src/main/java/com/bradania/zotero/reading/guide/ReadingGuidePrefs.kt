package com.bradania.zotero.reading.guide

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonStateOf

/**
 * User preferences for the reading guide, kept in the SharedPreferences handed
 * to [install]. Before that, and in any test that never installs, the values
 * fall back to in-memory defaults.
 */
object ReadingGuidePrefs {
    const val ROLE_MARKS_OFF_KEY = "bradania.readingGuide.roleMarksOff"

    @Volatile private var prefs: SharedPreferences? = null

    /** Install the prefs the values are read from and written to. */
    fun install(preferences: SharedPreferences) {
        // Installing does not refresh [roleMarksOff]; call [load] afterwards to pick up the stored
        // value.
        prefs = preferences
    }

    /** Re-load the observable [roleMarksOff] value from prefs. */
    fun load() {
        // With no prefs installed this resets the value to the default false.
        roleMarksOffState = prefs?.getBoolean(ROLE_MARKS_OFF_KEY, false) ?: false
    }

    /**
     * The role marks are hidden by preference. Defaults to false (shown); held in
     * observable state and written through to prefs when installed.
     */
    var roleMarksOff: Boolean
        get() = roleMarksOffState
        set(value) {
            roleMarksOffState = value
            // The observable value changes at once; apply() persists in the background.
            prefs?.edit()?.putBoolean(ROLE_MARKS_OFF_KEY, value)?.apply()
        }

    private var roleMarksOffState by singletonStateOf(false)

    /**
     * Whether the recap's one-time role legend was ever seen. Same
     * SharedPreferences seam as [roleMarksOff]; in-memory fallback before any
     * install.
     */
    var roleLegendSeen: Boolean
        get() = prefs?.getBoolean(ROLE_LEGEND_SEEN_KEY, false) ?: legendSeenFallback
        set(value) {
            // Written even when prefs are installed, but read only while none are.
            legendSeenFallback = value
            prefs?.edit()?.putBoolean(ROLE_LEGEND_SEEN_KEY, value)?.apply()
        }

    private var legendSeenFallback: Boolean = false

    /** Whether the AI places have been shown (same SharedPreferences seam, memory fallback). */
    var aiPlacesShown: Boolean
        get() = prefs?.getBoolean("bradania.readingGuide.aiPlacesShown", false) ?: aiPlacesShownFallback
        set(value) {
            aiPlacesShownFallback = value
            prefs?.edit()?.putBoolean("bradania.readingGuide.aiPlacesShown", value)?.apply()
        }

    private var aiPlacesShownFallback: Boolean = false

    const val ROLE_LEGEND_SEEN_KEY = "bradania.readingGuide.roleLegendSeen"

    /**
     * Clear the singleton's accumulated state: drops the installed prefs (a later
     * [install] re-injects them) and resets the in-memory values to their defaults.
     */
    fun reset() {
        // Until the next [install], every value reads its false default. [roleMarksOff] stays
        // false even then, until [load] runs.
        prefs = null
        roleMarksOffState = false
        legendSeenFallback = false
        aiPlacesShownFallback = false
    }
}
