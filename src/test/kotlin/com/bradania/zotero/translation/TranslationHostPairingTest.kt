package com.bradania.zotero.translation

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.stubs.TranslationHostServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pairing with the PC translation host by the QR text it shows, then translating through it. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class TranslationHostPairingTest {
    private val host = TranslationHostServer()

    @After fun stop() {
        TranslationHostClient.instance.forget()
        host.close()
    }

    /** The QR text pairs this device, and a paragraph then goes to the host sealed and comes back translated. */
    @Test
    fun pairsByQrTextAndTranslatesThroughTheHost() {
        val client = TranslationHostClient.init(ApplicationProvider.getApplicationContext())
        val offer = PairingOffer.decode(host.offer)!!
        assertEquals(listOf("127.0.0.1"), offer.addresses)

        client.pair(offer)
        assertSame(client, TranslationOffload.current)
        assertTrue(client.isUsable())
        assertEquals(setOf(client.paired.value!!.deviceID), host.devices.keys)

        val text = client.translate("Attention is all you need.", "German", null)
        assertEquals("noitnettA si lla uoy deen.", text)
        assertEquals("German", host.translated.single().getString("targetLanguage"))
    }

    /** An offer whose secret the host does not hold is refused, and nothing is paired. */
    @Test
    fun aForgedOfferPairsNothing() {
        val client = TranslationHostClient.init(ApplicationProvider.getApplicationContext())
        val forged = PairingOffer.decode(host.offer)!!.copy(key = PairingOffer.newKey())
        val refused = runCatching { client.pair(forged) }.exceptionOrNull()
        assertTrue(refused is TranslationHostClient.WindowClosed)
        assertNull(client.paired.value)
        assertTrue(host.devices.isEmpty())
    }
}
