// Stand-in for the TelemetryDeck Kotlin SDK (com.telemetrydeck:kotlin-sdk), which no registry here
// serves: only the members the app calls. Nothing is sent anywhere; start/stop keep the state.
package com.telemetrydeck.sdk

import android.content.Context
import com.telemetrydeck.sdk.providers.DefaultPrefixProvider

/** The SDK's entry point: started with a [Builder], then handed signals until stopped. */
object TelemetryDeck {
    /** The configuration of the running client, or null while stopped. */
    @Volatile
    private var running: Builder? = null

    /** Collects the settings a client is started with. */
    class Builder {
        internal var appID: String? = null
        internal var defaultUser: String? = null
        internal var sendNewSessionBeganSignal = false
        internal val providers = ArrayList<DefaultPrefixProvider>()

        /** The app's TelemetryDeck id. */
        fun appID(id: String) = apply { appID = id }

        /** The user id that signals carry when none is given. */
        fun defaultUser(user: String) = apply { defaultUser = user }

        /** Whether a session-start signal goes out on start. */
        fun sendNewSessionBeganSignal(send: Boolean) = apply { sendNewSessionBeganSignal = send }

        /** Adds a provider that shapes each signal. */
        fun addProvider(provider: DefaultPrefixProvider) = apply { providers += provider }
    }

    /** Starts the client with [builder]'s settings. */
    fun start(context: Context, builder: Builder) {
        running = builder
    }

    /** Stops the client; later signals are dropped. */
    fun stop() {
        running = null
    }

    /** Hands one signal to the running client; dropped while stopped (there is no server here). */
    fun signal(signalName: String, params: Map<String, String>, floatValue: Double?, customUserID: String?) {
        running ?: return
    }
}
