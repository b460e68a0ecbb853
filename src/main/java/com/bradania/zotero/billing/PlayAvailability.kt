package com.bradania.zotero.billing

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Whether to sell through Google Play here, and how. The answer depends on the installer of this
 * copy and on whether the Play Store is present.
 *
 * Defaults to the web route.
 */
object PlayAvailability {

    /**
     * The package that installed this copy, or null if it cannot be read.
     */
    @Suppress("DEPRECATION")
    fun installer(context: Context): String? = runCatching {
        val pm = context.packageManager
        // getInstallSourceInfo exists only from API 30; older releases fall back to the deprecated
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            pm.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()

    /**
     * Whether the installer is the Play Store. This is not an authenticity check.
     */
    fun installedByPlay(installer: String?): Boolean = installer == PLAY_STORE

    /**
     * Whether the Play Store package is present on this device.
     *
     * It detects the Play Store, not Google Play services behind it.
     */
    fun storeInstalled(context: Context): Boolean = try {
        // Only whether the lookup throws matters; the returned package info is unused.
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(PLAY_STORE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Compared against the installer name and also looked up as a package.
     */
    const val PLAY_STORE = "com.android.vending"

    enum class PurchaseRoute {
        /** Take payment in the web checkout. */
        WEB,

        /** The store installed this copy and is available: sell through Play. */
        PLAY,

        /** The store installed this copy but the product is missing: reload it before buying. */
        PLAY_RELOAD,
    }

    /**
     * The one decision about where this copy buys.
     *
     * Sideloaded copies, copies not installed by Play, and copies where Play is unavailable buy on
     * the web.
     */
    fun purchaseRoute(
        sideload: Boolean,
        installedByPlay: Boolean,
        playUnavailable: Boolean,
        productMissing: Boolean,
    ): PurchaseRoute = when {
        // Any one of these sends the copy to the web, even when the product is also missing.
        sideload || !installedByPlay ||
            playUnavailable -> PurchaseRoute.WEB

        // Reached only when Play installed this copy and is available.
        productMissing -> PurchaseRoute.PLAY_RELOAD

        else -> PurchaseRoute.PLAY
    }
}
