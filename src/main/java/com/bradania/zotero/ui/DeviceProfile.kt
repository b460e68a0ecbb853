package com.bradania.zotero.ui

import android.content.Context
import android.os.Build
import java.util.Locale

/** Detects a [DeviceClass]. */
object DeviceProfile {
    const val PHONE_SMALLEST_WIDTH_DP = 600

    /**
     * Order matters here: an e-ink match wins regardless of screen width.
     */
    fun detect(context: Context): DeviceClass = when {
        isEInk() -> DeviceClass.E_INK
        // Smallest width does not change with rotation, so the result is the same in both
        // orientations.
        isPhone(context.resources.configuration.smallestScreenWidthDp) -> DeviceClass.PHONE
        else -> DeviceClass.TABLET
    }

    // ── E-ink ─────────────────────────────────────────────────────────────────
    // No single Android flag marks an e-reader, so check the e-ink makers (manufacturer/brand),
    // known model prefixes, and the firmware-only Onyx SDK class.
    private val EINK_MAKERS =
        listOf("onyx", "boyue", "bigme", "meebook", "pocketbook", "tolino", "crema", "dasung", "barnesandnoble", "nook")
    private val EINK_MODEL_PREFIXES = listOf("dpt-rp1", "dpt-cp1", "dpt-s1")

    private fun isEInk(): Boolean {
        // ROOT lowercasing avoids locale-specific case rules, and substring matching on both
        // fields lets a maker name inside a longer string still match.
        val maker = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)
        if (EINK_MAKERS.any { it in maker }) return true
        val model = Build.MODEL.lowercase(Locale.ROOT)
        if (EINK_MODEL_PREFIXES.any { model.startsWith(it) }) return true
        return hasOnyxFirmware()
    }

    // Onyx firmware ships a proprietary SDK class that stock Android lacks.
    private fun hasOnyxFirmware(): Boolean = try {
        // Only the class's presence is checked, and any failure to load it counts as false.
        Class.forName("android.onyx.ViewUpdate")
        true
    } catch (_: Throwable) {
        false
    }

    // ── Tablet vs. phone ──────────────────────────────────────────────────────
    /** Android has no idiom. Go by smallest width: a phone is < 600dp. */
    fun isPhone(smallestScreenWidthDp: Int): Boolean = smallestScreenWidthDp < PHONE_SMALLEST_WIDTH_DP
}
