/*
 * Flags what's-new as shown this launch in HintCenter, then logs the latest catalog entry with a
 * launch source.
 */
package com.bradania.zotero

import com.bradania.zotero.help.AndroidWhatsNew
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.observability.Analytics

internal fun recordWhatsNewShown() {
    HintCenter.whatsNewShownThisLaunch = true
    Analytics.whatsNewShown(AndroidWhatsNew.catalog.latest, Analytics.WhatsNewVia.LAUNCH)
}
