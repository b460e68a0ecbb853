package com.bradania.zotero.zotero

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.stubs.ZoteroApiServer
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

    override fun after() {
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
