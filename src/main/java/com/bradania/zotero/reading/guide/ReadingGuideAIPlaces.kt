/*
 * reason decides whether the reading guide's AI prompt applies and why, returning null when it
 * should not appear; ways turns a reason into the ordered choices to offer.
 */
package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.OnDeviceAI
import com.bradania.zotero.edition.BradaniaEdition

object ReadingGuideAIPlaces {
  const val SHOWN_KEY = "bradania.readingGuide.aiPlacesShown"

  const val KEY_GUIDE_SLUG = "first-api-key"

  enum class Reason(val wire: String) {
    INCAPABLE("incapable"),
    NO_MODEL("no_model"),
  }

  enum class Way(
      val wire: String,
  ) {
    THIS_DEVICE("this_device"),
    OWN_KEY("own_key"),
    SECTION("section"),
  }

  fun reason(
      edition: BradaniaEdition = BradaniaEdition.current,
      isSample: Boolean,
      mainland: Boolean,
      status: OnDeviceAI.Status,
      deviceCapable: Boolean,
      ownKeyOffered: Boolean,
      shown: Boolean,
  ): Reason? {
    // Any one of these suppresses the prompt, including an on-device model that is already ready.
    if (
        !edition.offersReadingGuide ||
            isSample ||
            mainland ||
            shown ||
            status == OnDeviceAI.Status.READY
    ) {
      return null
    }
    // A capable device needing a model gets NO_MODEL even when an own key is offered; an incapable
    // device without an offered key gets null.
    return when {
      deviceCapable && status == OnDeviceAI.Status.NEEDS_MODEL -> Reason.NO_MODEL
      ownKeyOffered -> Reason.INCAPABLE
      else -> null
    }
  }

  fun ways(
      reason: Reason,
      ownKeyOffered: Boolean,
  ): List<Way> =
      when (reason) {
        // reason only returns INCAPABLE when an own key is offered, so the flag is not consulted
        // here.
        Reason.INCAPABLE -> listOf(Way.OWN_KEY, Way.SECTION)
        Reason.NO_MODEL ->
            if (ownKeyOffered) listOf(Way.THIS_DEVICE, Way.OWN_KEY, Way.SECTION)
            else listOf(Way.THIS_DEVICE, Way.SECTION)
      }

  fun listsOwnKeyFirst(
      edition: BradaniaEdition = BradaniaEdition.current,
      deviceCapable: Boolean,
  ): Boolean = edition.offersReadingGuide && !deviceCapable
}
