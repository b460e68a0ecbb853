package com.bradania.zotero.update

import com.bradania.zotero.edition.BradaniaEdition

/**
 * The update APK as the update server publishes it: one file per edition and version under
 * `android/`, with its SHA-256 beside it in `<file>.sha256`.
 */
object ApkUpdateArtifact {
    /** The edition whose APK this build installs. */
    val edition: BradaniaEdition
        get() = BradaniaEdition.current

    /** The APK's file name, e.g. `Bradania-Read-1.1.0.apk`. */
    fun fileName(edition: BradaniaEdition, version: String): String =
        "${edition.desktopArtifactStem}-$version.apk"

    /** Where the APK of [edition] at [version] is downloaded from. */
    fun url(edition: BradaniaEdition, version: String): String =
        "${AppUpdateChecker.BASE}/android/${fileName(edition, version)}"

    /** Where the APK's SHA-256 (hex, first word of the file) is published. */
    fun checksumUrl(edition: BradaniaEdition, version: String): String = url(edition, version) + ".sha256"
}
