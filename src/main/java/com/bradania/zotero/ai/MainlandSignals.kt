package com.bradania.zotero.ai

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * The device-side inputs to the mainland rule. No coordinates and no GPS;
 * each signal is a country code the device reports about itself.
 */
class MainlandSignals(
    private val app: Context,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** Last telephony read, reused for TELEPHONY_MILLIS. */
    @Volatile
    private var telephony: Telephony? = null

    /** Whether the locale and telephony country codes count as mainland. */
    fun isMainland(): Boolean = MainlandAIRules.isMainland(regions() + telephonyCountries())

    private fun regions(): List<String?> {
        val locales = Resources.getSystem().configuration.locales
        val countries = (0 until locales.size()).map { locales[it].country }
        // The default locale's country is added even when it repeats one from the system list.
        return countries + Locale.getDefault().country
    }

    private fun telephonyCountries(): List<String?> {
        val now = clock()
        // Within TELEPHONY_MILLIS of the last read, the cached countries are returned and the
        // telephony service is not queried.
        telephony?.let { cached ->
            if (now - cached.readAt < TELEPHONY_MILLIS) return cached.countries
        }
        // If the service is unavailable or is not a TelephonyManager, manager is null and both
        // countries below come out null.
        val manager = runCatching {
            app.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        }.getOrNull()
        // Each read may fail or return null; a failure counts as no country.
        val countries = listOf(
            runCatching { manager?.simCountryIso }.getOrNull(),
            runCatching { manager?.networkCountryIso }.getOrNull(),
        )
        // This is cached even when both reads gave null, so the countries are not read again until
        // the window has passed.
        telephony = Telephony(countries, now)
        return countries
    }

    private class Telephony(val countries: List<String?>, val readAt: Long)

    companion object {
        const val TELEPHONY_MILLIS = 60_000L
    }
}
