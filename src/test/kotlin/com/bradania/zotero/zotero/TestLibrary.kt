package com.bradania.zotero.zotero

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.stubs.ZoteroApiServer
import com.bradania.zotero.ui.AppPrefs
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * The replacement library server for one test, with the app pointed at it and, unless
 * [signedIn] is false, account [USER] signed in with [KEY].
 */
class TestLibrary(private val signedIn: Boolean = true) : ExternalResource() {
    val server = ZoteroApiServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        System.setProperty(ZoteroConfig.API_BASE_PROPERTY, server.baseUrl)
        System.setProperty(ZoteroConfig.RELAY_BASE_PROPERTY, server.baseUrl)
        server.addKey(KEY, USER, "ada")
        AccountStore.init(app)
        if (signedIn) AccountStore.upsert(ZoteroCredentials(KEY, USER, "ada"))
    }

    /**
     * What the app starts before its library screens: the edition with a library account,
     * settings, work, billing's clock and the reading states of [USER].
     */
    fun startScreens() {
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AppPrefs.init(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        BillingStore.start(app)
        TrialClock.init(app)
        BillingStore.refreshClock()
        ReadingStateStore.bind(app, USER)
    }

    /** A paper [title] of [itemType] with [pdf] attached as [filename]; the item's and the attachment's keys. */
    fun addPaper(title: String, pdf: ByteArray, itemType: String = "journalArticle", filename: String = "paper.pdf"): Pair<String, String> {
        val item = server.create(LIBRARY, JSONObject().put("itemType", itemType).put("title", title))
        val attachment = server.create(
            LIBRARY,
            JSONObject().put("itemType", "attachment").put("parentItem", item).put("linkMode", "imported_file")
                .put("contentType", "application/pdf").put("filename", filename),
        )
        server.storeFile(LIBRARY, attachment, pdf)
        return item to attachment
    }

    override fun after() {
        BradaniaEdition.overrideForTests = null
        server.close()
        System.clearProperty(ZoteroConfig.API_BASE_PROPERTY)
        System.clearProperty(ZoteroConfig.RELAY_BASE_PROPERTY)
    }

    companion object {
        const val KEY = "Key1234567890"
        const val USER = "4242"
        const val LIBRARY = "/users/4242"
    }
}
