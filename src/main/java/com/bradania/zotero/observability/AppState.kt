package com.bradania.zotero.observability

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/// Process-level app state, exposed as log-safe labels and a foreground flag.
object AppState {

    /// Current process state as a log-safe label. Falls back to
    /// "unknown" when the process lifecycle can't be read.
    fun label(): String = runCatching {
        label(ProcessLifecycleOwner.get().lifecycle.currentState)
    }.getOrDefault("unknown")

    /**
     * Order matters: RESUMED also counts as at least STARTED, so the RESUMED check must come
     * first. CREATED, INITIALIZED and DESTROYED all map to background.
     */
    fun label(state: Lifecycle.State): String = when {
        state.isAtLeast(Lifecycle.State.RESUMED) -> "active"
        state.isAtLeast(Lifecycle.State.STARTED) -> "inactive"
        else -> "background"
    }

    /// True while the process is at least STARTED (foreground-ish).
    /// Returns false when the process lifecycle can't be read.
    fun isForeground(): Boolean = runCatching {
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }.getOrDefault(false)

    /// Install a process-lifecycle observer that starts/ends the Analytics
    /// session on each foreground stay. Only the first call installs it.
    fun watchSessions() {
        // Without this guard a second call would add another observer and report every session
        // start and end twice.
        if (watchingSessions) return
        watchingSessions = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = Analytics.sessionStarted()
            override fun onStop(owner: LifecycleOwner) = Analytics.sessionEnded()
        })
    }

    private var watchingSessions = false
}
