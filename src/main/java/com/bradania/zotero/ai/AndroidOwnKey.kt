/*
 * Builds the Android own-key settings from two private preference files, a plain one and one
 * wrapped in OwnKeySecrets.Sealed for the key, and installs them through OwnKey.install.
 */
package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.update.AppUpdate

object AndroidOwnKey {
    const val PREFS = "ai_own_key"
    /**
     * A separate file keeps the sealed key apart from the plain settings.
     */
    const val SECRETS = "ai_own_key_secrets"

    /**
     * The Android [OwnKeySettings] wiring: a plain preference file for the settings, and a
     * [OwnKeySecrets.Sealed] store for the key itself.
     */
    fun install(context: Context) {
        // Both MainlandSignals and the rules lambda capture the application context, not the
        // caller's context.
        val app = context.applicationContext
        val mainland = MainlandSignals(app)
        // Rules are a lambda, so the update checker's mainland config is read when it is invoked,
        // not at install time.
        OwnKey.install(
            OwnKeySettings(
                prefs = OwnKeyPrefs.Shared(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)),
                secrets = OwnKeySecrets.Sealed(OwnKeyPrefs.Shared(app.getSharedPreferences(SECRETS, Context.MODE_PRIVATE))),
                mainlandSignal = mainland::isMainland,
                rules = {
                    val checker = AppUpdate.get(app)
                    MainlandAIRules.config(checker.current.aiMainland, checker.bodyReceivedAtMillis)
                },
            ),
        )
    }
}
