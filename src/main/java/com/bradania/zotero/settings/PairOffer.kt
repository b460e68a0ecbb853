package com.bradania.zotero.settings

import com.bradania.zotero.translation.PairingOffer
import com.bradania.zotero.translation.TranslationHostClient
import kotlinx.coroutines.CoroutineScope

/** Coroutine block the Settings pairing flow runs once a server offer is resolved: hands the offer
 *  to the client. */
internal fun pairWith(client: TranslationHostClient, offer: PairingOffer): suspend CoroutineScope.() -> Unit =
    { client.pair(offer) }
