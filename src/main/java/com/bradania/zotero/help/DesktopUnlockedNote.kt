package com.bradania.zotero.help

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.ui.singletonStateOf

/**
 * A note shown once per install, the first time a signed-in user is seen with the app unlocked.
 * Whether it has already been shown is kept in shared preferences.
 */
object DesktopUnlockedNote {
    /** Whether to show the note. Transient; becomes true once per install. */
    var isShowing by singletonStateOf(false)
        private set
    private var store: Store? = null

    fun init(context: Context) {
        // Only the first init takes effect. Later calls keep the existing store and showing state.
        if (store != null) return
        // The application context keeps the held preferences from retaining an Activity.
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("bradania-prefs", Context.MODE_PRIVATE)
        start(
            object : Store {
                override val shown get() = prefs.getBoolean(KEY, false)

                override fun markShown() {
                    prefs.edit { putBoolean(KEY, true) }
                }
            },
        )
    }

    /** Injectable for unit tests; production goes through [init]. */
    internal fun start(store: Store) {
        this.store = store
        // A new store always starts hidden, whatever an earlier store had set.
        isShowing = false
    }

    /**
     * Called whenever the app is seen unlocked. [store] is the once-per-install latch, so only
     * the first call for a signed-in user shows the note.
     */
    fun noteUnlocked(signedIn: Boolean) {
        val store = store ?: return
        if (signedIn && !store.shown) {
            // The latch is set before showing. If the note is never dismissed, it still shows in
            // only this process, since isShowing starts false again.
            store.markShown()
            isShowing = true
        }
    }

    /** Whether the note can show right now. Only someone already signed in sees it. */
    fun isVisible(signedIn: Boolean): Boolean = isShowing && signedIn

    fun dismiss() {
        isShowing = false
    }

    interface Store {
        val shown: Boolean

        fun markShown()
    }

    const val KEY = "desktopLink.unlockedNoteShown"
}
