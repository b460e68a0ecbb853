package com.bradania.zotero

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.help.AndroidWhatsNew
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.WhatsNew
import com.bradania.zotero.help.WhatsNewCard
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.DeviceProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * "What's new" at launch: builds the card catalog for this device and its
 * offered features, records the seen state, and when there is something to
 * show, waits until onboarding is done and the terms are accepted, then
 * shows the cards after a short pause.
 */
internal suspend fun MainActivity.runWhatsNewLaunch(
    whatsNewThisLaunch: MutableState<Boolean>,
    whatsNewCards: MutableState<List<WhatsNewCard>>,
) {
    val prefs = HintCenter.helpPrefs ?: return
    // Phone-shaped devices get their own cards.
    val compactDevice = DeviceProfile.isPhone(
        resources.configuration.smallestScreenWidthDp,
    )
    val managed = AndroidOnDeviceAI.isOffered(this)
    val key = OwnKey.live
    val ownKeyLive = key != null && key.isOffered
    val launch = WhatsNew.atLaunch(
        prefs.whatsNewLastSeen,
        AndroidWhatsNew.catalogFor(AppPrefs.einkOptimized, compactDevice, managed, ownKeyLive),
    )
    // Stored before the show check and the wait, so the seen state is kept even if this coroutine
    // is cancelled first.
    launch.recordNow?.let { prefs.whatsNewLastSeen = it }
    if (!launch.show) return
    whatsNewThisLaunch.value = true
    // Suspends until both flags are true together, and returns at once when they already are.
    snapshotFlow { AppPrefs.onboardingDone && AppPrefs.termsAccepted }.first { it }
    delay(2000)
    whatsNewCards.value = launch.cards
}
