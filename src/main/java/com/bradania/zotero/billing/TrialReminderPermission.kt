package com.bradania.zotero.billing

/**
 * When to ask for the notification permission the trial reminders need: once at a quiet moment of
 * a launch, or once right after the trial starts. Editions that remind by reading plan ask in the
 * reading plan instead.
 */
object TrialReminderPermission {
    /** What the launch ask depends on, read right before it. */
    data class Facts(
        val sdk: Int,
        val onboardingDone: Boolean,
        val termsAccepted: Boolean,
        val remindsThisReader: Boolean,
        val remindersOn: Boolean,
        val notificationsEnabled: Boolean,
        val askedBefore: Boolean,
        val whatsNewThisLaunch: Boolean,
        val screenQuiet: Boolean,
        val remindsByReadingPlan: Boolean,
    )

    /** Set once the ask was put in this launch, so no second ask follows it. */
    var putThisLaunch: Boolean = false

    /** Whether to ask at this launch: Android 13 or later, onboarding and terms done, reminders
     *  on for a reader who can still start the trial, notifications off and never asked, nothing
     *  else on screen this launch. */
    fun asks(facts: Facts): Boolean = with(facts) {
        sdk >= 33 && onboardingDone && termsAccepted && remindsThisReader && remindersOn &&
            !notificationsEnabled && !askedBefore && !whatsNewThisLaunch && screenQuiet &&
            !remindsByReadingPlan && !putThisLaunch
    }

    /** Whether to ask right after the trial starts: Android 13 or later, notifications off, and
     *  neither this ask nor the launch ask made before. */
    fun asksAtTrialStart(
        sdk: Int,
        notificationsEnabled: Boolean,
        askedAtTrialStart: Boolean,
        remindsByReadingPlan: Boolean,
    ): Boolean = sdk >= 33 && !notificationsEnabled && !askedAtTrialStart && !remindsByReadingPlan && !putThisLaunch
}
