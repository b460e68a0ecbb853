package com.bradania.zotero.help

/**
 * The visibility gates sampled at a display tick.
 *
 * @property onboardingDone Onboarding has finished.
 * @property blockingUi Blocking UI is up, the window is unfocused, or the sign-in page is up.
 * @property userBusy A touch landed recently — hints must not pop up under the finger.
 * @property whatsNewShownThisLaunch The What's-New dialog was shown this launch.
 */
data class HintEnv(
    val onboardingDone: Boolean,
    val blockingUi: Boolean,
    val userBusy: Boolean,
    val whatsNewShownThisLaunch: Boolean,
)
