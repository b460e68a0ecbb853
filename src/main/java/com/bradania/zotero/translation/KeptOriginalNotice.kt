package com.bradania.zotero.translation

/**
 * Whether the notice about originals kept in place has been given yet this pass.
 */
class KeptOriginalNotice {
  private var placeSaid = false

  /**
   * The kept count to put into the notice, or null to say nothing: the notice is given once, and only
   * for a nonzero count.
   */
  fun next(overlay: TranslationOverlay, unitsInFront: List<String>): Int? {
    val place = TranslationPageOverlayLayout.placeKeptCount(overlay.placeWithheld, unitsInFront)
    // A zero count does not use up the notice, so a later nonzero count is still given.
    if (placeSaid || place == 0) return null
    placeSaid = true
    return place
  }

  /** A new pass earns its notice afresh. */
  fun reset() {
    placeSaid = false
  }
}
