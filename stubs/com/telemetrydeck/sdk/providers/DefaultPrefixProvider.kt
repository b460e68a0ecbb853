// Stand-in for the TelemetryDeck Kotlin SDK's prefix provider (not served here): holds the prefixes.
package com.telemetrydeck.sdk.providers

/** Puts [signalPrefix] (and [parameterPrefix]) before the names of the signals it is given. */
class DefaultPrefixProvider(val signalPrefix: String?, val parameterPrefix: String?)
