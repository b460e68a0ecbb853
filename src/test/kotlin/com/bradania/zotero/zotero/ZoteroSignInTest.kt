package com.bradania.zotero.zotero

import android.app.Application
import com.bradania.zotero.stubs.ZoteroApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signing in to the library server, against the replacement server on this machine. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ZoteroSignInTest {
    private val server = ZoteroApiServer()

    @Before fun pointAtServer() {
        System.setProperty(ZoteroConfig.API_BASE_PROPERTY, server.baseUrl)
        System.setProperty(ZoteroConfig.RELAY_BASE_PROPERTY, server.baseUrl)
        server.addKey("Key1234567890", userId = "4242", username = "ada")
        server.addKey("ReadOnly123456", userId = "4243", username = "bob", write = false)
    }

    @After fun stop() {
        server.close()
        System.clearProperty(ZoteroConfig.API_BASE_PROPERTY)
        System.clearProperty(ZoteroConfig.RELAY_BASE_PROPERTY)
    }

    /** A pasted API key (with stray spaces) is checked with the server and yields the account's credentials. */
    @Test
    fun apiKeySignsIn() = runBlocking {
        val (credentials, info) = ZoteroOAuth.signInWithKey("  Key1234567890\n") { ZoteroOAuth.keyInfo(it) }
        assertEquals(ZoteroCredentials("Key1234567890", "4242", "ada"), credentials)
        assertTrue(info.canWrite)
        assertEquals(listOf("GET /keys/current"), server.requests)
        assertFalse(ZoteroOAuth.signInWithKey("ReadOnly123456") { ZoteroOAuth.keyInfo(it) }.second.canWrite)
    }

    /** A key the server doesn't know is refused as unknown; the OAuth route's relay stand-in refuses. */
    @Test
    fun unknownKeyAndTheRelayAreRefused() = runBlocking {
        val unknown = runCatching { ZoteroOAuth.signInWithKey("Nope1234") { ZoteroOAuth.keyInfo(it) } }.exceptionOrNull()
        assertTrue(unknown is ZoteroUnknownKeyException)
        val relay = runCatching { ZoteroOAuth.requestToken() }.exceptionOrNull()
        assertEquals(503, (relay as ZoteroApiException).code)
    }
}
