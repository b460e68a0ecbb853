package com.bradania.zotero.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf

/**
 * The renderable state of on-device system language packs: their revision plus what fetch is
 * running now and what has failed. Held in [singletonStateOf] state.
 */
internal class SystemPackLedger {
  /**
   * Revision starts at zero; only changed() moves it, always upward.
   */
  private val revisionState = singletonIntStateOf(0)
  private val downloadingState = singletonStateOf<Set<String>>(emptySet())
  private val failedState = singletonStateOf<Set<String>>(emptySet())

  /** Bumped by [changed] whenever pack presence changes. */
  var revision by revisionState
    private set

  /** Language codes whose pack is being fetched right now. */
  var downloading by downloadingState
    private set

  /** Language codes whose last fetch failed. */
  var failed by failedState
    private set

  @Synchronized
  fun changed() {
    revision++
  }

  /**
   * Claims the entries of [languages] not already being fetched, clearing their earlier failures;
   * returns those claimed.
   */
  @Synchronized
  fun start(languages: List<String>): List<String> {
    // Codes already being fetched are skipped, so two callers never fetch one pack at once; a code
    // repeated in languages stays repeated in the result.
    val claimed = languages.filterNot { it in downloading }
    if (claimed.isEmpty()) return claimed
    // Each set is replaced rather than mutated, since only a new assignment is seen by state
    // readers.
    downloading = downloading + claimed
    failed = failed - claimed.toSet()
    return claimed
  }

  /** Releases [language] claimed by [start], recording a failure when not [done]. */
  @Synchronized
  fun end(
    language: String,
    done: Boolean,
  ) {
    // Removing a code that was never claimed leaves the set unchanged.
    downloading = downloading - language
    if (!done) failed = failed + language
  }
}
