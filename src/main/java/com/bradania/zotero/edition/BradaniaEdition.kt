package com.bradania.zotero.edition

import com.bradania.zotero.billing.PurchaseButtons

/**
 * The product this build ships.
 *
 * [serverName] is the name the edition is known by on the server side and in platform strings.
 *
 * [built] is the edition this build was compiled as. [current] layers a test override on top of it.
 */
enum class BradaniaEdition(
    val serverName: String,
) {
    /**
     * serverName must stay lowercase with no blanks, because fromName compares it to trimmed,
     * lowercased input and could never match another spelling. The ordinal is also part of the
     * EditionStrings cache key.
     */
    ZOTERO("zotero"),
    READ("read"),
    ;

    /**
     * Identifiers registered with the OS; editions must not collide on any of them.
     */
    val applicationId: String
        get() =
            when (this) {
                // This is also the stem of proProductId, so Read's Pro product is
                // com.bradania.read.pro.
                ZOTERO -> "com.bradania.zotero"
                READ -> "com.bradania.read"
            }
    val urlScheme: String
        get() =
            when (this) {
                ZOTERO -> "bradania-zotero"
                READ -> "bradania-read"
            }

    /**
     * Desktop packaging names.
     */
    val desktopAppName: String
        get() =
            when (this) {
                ZOTERO -> "Bradania for Zotero"
                READ -> "Bradania Read"
            }
    val linuxPackageName: String
        get() =
            when (this) {
                ZOTERO -> "bradania-for-zotero"
                READ -> "bradania-read"
            }

    /** The filename stem of the desktop artifacts. */
    val desktopArtifactStem: String
        get() =
            when (this) {
                ZOTERO -> "Bradania-for-Zotero"
                READ -> "Bradania-Read"
            }

    val linuxArtifactStem: String
        get() =
            when (this) {
                // The Zotero Linux artifact keeps the capitalised desktop stem,
                // Bradania-for-Zotero, while Read uses its package name, bradania-read.
                ZOTERO -> desktopArtifactStem
                READ -> linuxPackageName
            }

    /** Per-user data directory name on the machine. */
    val desktopDataDirName: String
        get() =
            when (this) {
                // Each edition has its own name, so both installed on one machine keep separate
                // data.
                ZOTERO -> "BradaniaZotero"
                READ -> "BradaniaRead"
            }

    val linuxDataDirName: String
        get() =
            when (this) {
                ZOTERO -> "bradania-zotero"
                READ -> "bradania-read"
            }

    /** Resource path of the desktop icon. */
    val desktopIconResource: String
        get() =
            when (this) {
                ZOTERO -> "icons/bradania.png"
                READ -> "icons/bradania-read.png"
            }

    /** Google Play product id for Pro. */
    val proProductId: String
        get() = "$applicationId.pro"

    /**
     * Platform string identifying which artifact an interaction came from: plain `android` for
     * Zotero on Android, `<serverName>-<os>` otherwise.
     *
     * Sentry does not use this; see [sentryReleaseName].
     */
    fun clientPlatform(os: String): String = if (this == ZOTERO && os == "android") os else "$serverName-$os"

    /** `<serverName>-<os>` for every edition. */
    fun appUpdatePlatform(os: String): String = "$serverName-$os"

    /** Product token for the User-Agent. */
    val userAgentProduct: String
        get() =
            when (this) {
                ZOTERO -> "Bradania-Zotero"
                READ -> "Bradania-Read"
            }

    /**
     * Rooted path of this edition's own site, `/<serverName>/`.
     */
    val sitePath: String
        get() = "/$serverName/"

    /**
     * Rooted site path to the desktop download target. Zotero uses `/desktop/get/`; Read uses its
     * own [sitePath].
     */
    val desktopLinkPath: String
        get() =
            when (this) {
                // For Read this resolves to /read/.
                ZOTERO -> "/desktop/get/"
                READ -> sitePath
            }

    /**
     * This edition's own download directory on the site.
     */
    val downloadDirectory: String
        get() = serverName

    /**
     * The Android installer's file name.
     */
    val apkFileName: String
        get() =
            when (this) {
                ZOTERO -> "Bradania-for-Zotero.apk"
                READ -> "Bradania-Read.apk"
            }

    /**
     * The Sentry release for this edition on [platform].
     */
    fun sentryReleaseName(platform: String): String =
        when (this) {
            // Zotero folds every non-android platform into one desktop release, while Read gets
            // one per platform, e.g. bradania-read-linux.
            ZOTERO -> if (platform == "android") "bradania-android" else "bradania-zotero-desktop"
            READ -> "bradania-read-$platform"
        }

    // ── Capabilities ──

    val hasLibraryAccount: Boolean
        get() = this == ZOTERO
    /**
     * Reminders by reading plan and the course both follow this flag.
     */
    val offersReadingGuide: Boolean
        get() = this == READ

    /**
     * Whether reminders follow a reading plan; true wherever the reading guide is offered.
     */
    val remindsByReadingPlan: Boolean
        get() = offersReadingGuide

    val offersCourse: Boolean
        get() = offersReadingGuide
    /**
     * This holds exactly where there is no library account, which is Read only.
     */
    val keepsCardsForOwnPDFs: Boolean
        get() = !hasLibraryAccount
    /**
     * Handoff runs one way: Read writes it and Zotero reads it, and no edition does both.
     */
    val writesStudentHandoff: Boolean
        get() = this == READ
    val readsStudentHandoff: Boolean
        get() = this == ZOTERO

    /**
     * Order of the purchase buttons; trial first in every edition.
     */
    val purchaseButtonsOrder: PurchaseButtons.Order
        get() = PurchaseButtons.Order.TRIAL_FIRST

    /**
     * Desktop localization key: [key] as is, or `[key].read` in Read.
     */
    fun key(key: String): String = if (this == READ) "$key$DESKTOP_KEY_SUFFIX" else key

    companion object {
        /**
         * Android resource-key suffix marking a string that only the Read edition ships.
         */
        const val ANDROID_RESOURCE_SUFFIX = "_read"

        /**
         * Desktop localization-key suffix marking a string that only the Read edition ships. See
         * [BradaniaEdition.key].
         */
        const val DESKTOP_KEY_SUFFIX = ".read"

        /**
         * The edition this build was compiled as.
         */
        private val built = fromName("read")

        /**
         * The edition this build serves. Tests swap it via [overrideForTests]; everything else must
         * only ever read.
         */
        val current: BradaniaEdition
            get() = overrideForTests ?: built

        /** The edition with the given server name, ignoring case and surrounding blanks; Zotero if none. */
        fun fromName(name: String?): BradaniaEdition {
            // A null name stays null and so matches no entry, while " Read " normalises to read.
            val normalized = name?.trim()?.lowercase()
            // Unknown, blank or null names all fall back to ZOTERO.
            return entries.firstOrNull { it.serverName == normalized } ?: ZOTERO
        }

        /** Test seam; when set it takes precedence over [built]. */
        @JvmStatic
        @Volatile
        var overrideForTests: BradaniaEdition? = null
    }
}
