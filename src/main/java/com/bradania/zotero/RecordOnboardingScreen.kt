/*
 * Logs an Analytics screen view for the onboarding screen.
 */
package com.bradania.zotero

import com.bradania.zotero.observability.Analytics

internal fun recordOnboardingScreen() {
    Analytics.screen(Analytics.Screen.ONBOARDING)
}
