package com.bradania.zotero.ai

import android.app.Application
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.translation.TranslationPrompt
import com.bradania.zotero.translation.TranslationTargetLanguage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An own key set up against a local OpenAI-compatible server: its typed URL, the model list and a test sentence. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class OwnKeyClientTest {
    private val server = OwnKeyLlmServer(key = "sk-local-test-key")

    @After fun stop() = server.close()

    private fun endpoint(provider: OwnKeyProvider, typed: String, model: String, key: String?) =
        OwnKeyEndpoint(provider.dialect, OwnKeyProvider.normalizedBaseUrl(typed)!!, model, key, provider.name)

    private suspend fun failure(block: suspend () -> Unit): OwnKeyClient.Failure {
        try {
            block()
        } catch (e: OwnKeyClient.Failure) {
            return e
        }
        fail("no failure")
        throw AssertionError()
    }

    /** The Custom row's typed URL (an endpoint path pasted whole) lists the server's models and translates the test sentence. */
    @Test
    fun customUrlListsModelsAndTranslatesTheTestSentence() = runBlocking {
        val endpoint = endpoint(OwnKeyProvider.CUSTOM, server.baseUrl + "/chat/completions", "stub-small", "sk-local-test-key")
        assertEquals(server.baseUrl, endpoint.baseUrl)
        val client = OwnKeyClient()
        assertEquals(listOf("stub-small", "stub-large"), client.models(endpoint))

        val german = TranslationTargetLanguage.named("de")!!
        val sentence = "Careful reading takes time, but it is how research begins."
        val said = client.complete(endpoint, TranslationPrompt.instructions(german), sentence, 256)
        assertEquals("luferaC gnidaer sekat emit, tub ti si woh hcraeser snigeb.", said)
        val sent = server.completions.single()
        assertEquals(256, sent.getInt("max_tokens"))
        assertTrue(sent.getJSONArray("messages").getJSONObject(0).getString("content").contains("German"))
    }

    /** A wrong key, an unknown model and a dead port each come back as their own kind of failure. */
    @Test
    fun failuresAreSorted() = runBlocking {
        val client = OwnKeyClient()
        val wrongKey = failure { client.models(endpoint(OwnKeyProvider.CUSTOM, server.baseUrl, "stub-small", "sk-other")) }
        assertEquals(OwnKeyClient.Failure.Kind.UNAUTHORIZED, wrongKey.kind)

        val unknown = failure {
            client.complete(endpoint(OwnKeyProvider.CUSTOM, server.baseUrl, "gpt-none", "sk-local-test-key"), "s", "u", 16)
        }
        assertEquals(OwnKeyClient.Failure.Kind.REJECTED, unknown.kind)
        assertEquals("The model `gpt-none` does not exist", unknown.detail)

        val gone = OwnKeyLlmServer().apply { close() }
        val port = gone.baseUrl.substringAfterLast(':').substringBefore('/')
        val down = failure { client.models(endpoint(OwnKeyProvider.LOCAL_SERVER, "localhost:$port/v1", "m", null)) }
        assertEquals(OwnKeyClient.Failure.Kind.NETWORK, down.kind)
    }

    /** A typed URL takes http only for the local network, and a bare local host gets http. */
    @Test
    fun typedUrlsAreNormalized() {
        assertEquals("http://localhost:11434/v1", OwnKeyProvider.normalizedBaseUrl("localhost:11434/v1/models/"))
        assertEquals("https://llm.example.org/v1", OwnKeyProvider.normalizedBaseUrl("llm.example.org/v1"))
        assertNull(OwnKeyProvider.normalizedBaseUrl("http://llm.example.org/v1"))
    }
}
