package com.bradania.zotero.onboarding

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Governs the versioned legal consent. The terms are accepted during first-run
 * onboarding and re-prompted as a dialog when the accepted version differs
 * from [CURRENT_VERSION].
 */
internal object LegalTerms {
    /**
     * The terms version the user must accept. A stored value differing from
     * this re-prompts the dialog.
     */
    const val CURRENT_VERSION: String = "2026-09-17"

    /** Preference key holding the accepted terms version. */
    const val PREF_KEY: String = "acceptedTermsVersion"

    /**
     * Whether an accepted version still requires consent. A missing or
     * different value forces a fresh acceptance.
     */
    fun needsConsent(acceptedVersion: String?): Boolean = acceptedVersion != CURRENT_VERSION

    /** Which legal surface the shell must present for this launch state. */
    enum class Prompt { NONE, ONBOARDING, DIALOG }

    /**
     * Onboarding takes precedence while it is unfinished and no reader is open;
     * otherwise the dialog appears only when consent is still needed.
     */
    fun prompt(onboardingDone: Boolean, readerOpen: Boolean, acceptedVersion: String?): Prompt =
        when {
            // Checked first: while onboarding is unfinished and no reader is open, ONBOARDING wins
            // even when consent is also needed. An open reader skips onboarding, so an unfinished
            // onboarding can still fall through to the dialog.
            !onboardingDone && !readerOpen -> Prompt.ONBOARDING
            // A null version, from no stored value or a failed read, counts as needing consent.
            needsConsent(acceptedVersion) -> Prompt.DIALOG
            else -> Prompt.NONE
        }

    /** The accepted version, or `null` if none has been captured yet or it cannot be read. */
    internal fun read(prefs: SharedPreferences): String? =
        runCatching { prefs.getString(PREF_KEY, null) }.getOrNull()

    /** Remember the version the user just accepted. */
    internal fun write(
        prefs: SharedPreferences,
        version: String,
    ) {
        prefs.edit { putString(PREF_KEY, version) }
    }
}
