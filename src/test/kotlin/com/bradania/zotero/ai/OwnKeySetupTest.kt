package com.bradania.zotero.ai

import android.app.Application
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.translation.TranslationOffload
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AI settings: a local server set up as the own key, tested, its models listed, then translating. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class OwnKeySetupTest {
    private val server = OwnKeyLlmServer()

    @After fun stop() {
        TranslationOffload.ownKey = null
        server.close()
    }

    /** Choosing the own key, the local row, its URL and a listed model; the test passes and translation goes there. */
    @Test
    fun localServerIsSetUpTestedAndTranslates() = runBlocking {
        val settings = OwnKeySettings(OwnKeyPrefs.InMemory(), OwnKeySecrets.InMemory())
        val model = OwnKeySetupModel(settings, this, report = { _, _, _ -> })

        model.chooseEngine(AIEngine.OWN_KEY)
        assertEquals(OwnKeySetupModel.Warning.Choosing, model.warning)
        model.agree()
        model.chooseProvider(OwnKeyProvider.LOCAL_SERVER.id)
        model.editUrl(server.baseUrl)
        model.editModel("stub-large")
        model.fetchModels()
        withTimeout(10_000) { while (model.fetchedModels.isEmpty()) delay(20) }
        assertEquals(listOf("stub-small", "stub-large"), model.modelChoices)

        model.test()
        val passed = model.test as OwnKeySetupModel.Test.Succeeded
        assertEquals(OwnKeyLlmServer.backwards(OwnKeySetupModel.TEST_SENTENCE), passed.text)
        // Nothing is sent with the own key until the user says to use it.
        assertNull(settings.readyEndpoint())

        model.use()
        assertEquals(server.baseUrl, settings.readyEndpoint()!!.baseUrl)
        OwnKey.install(settings)
        val offload = TranslationOffload.current
        assertSame(OwnKey.translation, offload)
        assertEquals("noitnettA si lla uoy deen.", offload!!.translate("Attention is all you need.", "German", null))
        assertTrue(server.completions.last().getJSONArray("messages").getJSONObject(0).getString("content").contains("German"))
        assertEquals("stub-large", server.completions.last().getString("model"))
    }

    /** A stopped own key sends nothing: translation falls back off the offload. */
    @Test
    fun stoppingTheOwnKeyTakesItOffTheOffload() = runBlocking {
        val settings = OwnKeySettings(OwnKeyPrefs.InMemory(), OwnKeySecrets.InMemory())
        val model = OwnKeySetupModel(settings, this, report = { _, _, _ -> })
        model.chooseEngine(AIEngine.OWN_KEY)
        model.agree()
        model.chooseProvider(OwnKeyProvider.LOCAL_SERVER.id)
        model.editUrl(server.baseUrl)
        model.editModel("stub-small")
        model.use()
        OwnKey.install(settings)
        model.stop(settings.configuredEndpoint()!!)
        assertEquals(AIEngine.THIS_DEVICE, settings.activeEngine())
        assertTrue(TranslationOffload.current !== OwnKey.translation)
        assertTrue(server.completions.isEmpty())
    }
}
