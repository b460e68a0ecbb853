package com.bradania.zotero.reader

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Whether a screen-reader is driving the device, judged by touch exploration being enabled.
 * The returned state follows changes while the composable stays in the composition.
 */
@Composable
fun rememberTalkBackRunning(): State<Boolean> {
  val context = LocalContext.current
  val accessibilityManager =
      remember(context) { context.getSystemService(AccessibilityManager::class.java) }
  val running = remember(accessibilityManager) {
    // Seeded from the current setting so the first frame is correct before any change; no manager
    // means not running.
    mutableStateOf(accessibilityManager?.isTouchExplorationEnabled ?: false)
  }
  DisposableEffect(accessibilityManager) {
    val listener =
        AccessibilityManager.TouchExplorationStateChangeListener { running.value = it }
    accessibilityManager?.addTouchExplorationStateChangeListener(listener)
    // Unregistering on dispose or manager change stops the listener from holding and writing this
    // state after the composable leaves.
    onDispose { accessibilityManager?.removeTouchExplorationStateChangeListener(listener) }
  }
  return running
}
