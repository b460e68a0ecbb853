package com.bradania.zotero.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.ui.AppPrefs

/**
 * Scoped Reading text-scale state. Only a settled change is persisted; the
 * stored scale is clamped to [0.7, 2.2] when loaded.
 */
class ReadingScaleState {
  /**
   * Only the loaded value is clamped; set() stores whatever it is given.
   */
  var scale: Float by mutableFloatStateOf(
    AppPrefs.readingTextScale.coerceIn(0.7f, 2.2f),
  )
    private set
  var badge: Float? by mutableStateOf<Float?>(null)
  internal var badgeHold: Boolean by mutableStateOf(false)
    private set

  fun set(value: Float, settled: Boolean) {
    scale = value
    badge = value
    badgeHold = settled
    // Unsettled calls change only in-memory state; only a settled value is written to AppPrefs.
    if (settled) AppPrefs.updateReadingTextScale(value)
  }
}
