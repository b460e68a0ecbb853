/*
 * Holds a Compose-observable float that either jumps or tweens over 250 ms toward a target,
 * calling onChange only when the stored value actually changes. Each snap or animateTo first
 * cancels any running tween, so the latest target wins.
 */
package com.bradania.zotero.reader

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Float value animator that reports every change of the value to [onChange]. */
class OffsetAnim(private val onChange: (Float) -> Unit = {}) {
    var value by mutableFloatStateOf(0f)
        private set
    private var job: Job? = null

    fun snap(to: Float) {
        job?.cancel(); job = null
        set(to)
    }

    fun animateTo(scope: CoroutineScope, to: Float, animated: Boolean, onDone: () -> Unit = {}) {
        job?.cancel(); job = null
        // An equal target skips the tween, but onDone still runs at once.
        if (!animated || value == to) {
            set(to)
            onDone()
            return
        }
        val from = value
        job = scope.launch {
            animate(from, to, animationSpec = tween(250, easing = FastOutSlowInEasing)) { v, _ -> set(v) }
            // Not reached when a later call cancels the job, since animate then throws
            // CancellationException.
            onDone()
        }
    }

    private fun set(v: Float) {
        if (value == v) return
        value = v
        onChange(v)
    }
}
