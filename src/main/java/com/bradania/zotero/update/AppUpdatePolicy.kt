package com.bradania.zotero.update

/**
 * The pure decision rule:
 *
 * - **required**: current < `minimumVersion`, or below `minimumBuild`.
 * - **recommended**: otherwise, below `latestVersion` / `latestBuild`.
 *
 * The policy only decides *which* state applies and names a download target; it never reads
 * the network. `minimumBuild` covers builds that share one version name, which the version
 * comparison can't tell apart.
 */
object AppUpdatePolicy {
    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    data class Decision(

        val kind: Kind,

        /** Version to offer in the prompt: `latestVersion`, or `minimumVersion` when no latest is given. */
        val target: String?,

        /** Download destination when the publisher advertised one (may be null). */
        val url: String?,
    ) {
        companion object {
            val NONE = Decision(Kind.NONE, null, null)
        }
    }

    /** At most once within this window once the catalog has been read. */
    const val CHECK_INTERVAL_MILLIS: Long = 6L * 3600L * 1000L

    /**
     * True when [lastCheckedAtMillis] is missing, older than [CHECK_INTERVAL_MILLIS], or lies in
     * the future relative to [nowMillis].
     */
    fun isStale(lastCheckedAtMillis: Long, nowMillis: Long): Boolean =
        lastCheckedAtMillis <= 0 || nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS || nowMillis < lastCheckedAtMillis

    fun decide(currentVersion: String, currentBuild: Int, info: AppUpdateInfo): Decision {
        // Either minimum alone makes the update required; a minimum that is not advertised is
        // skipped.
        val required = (info.minimumVersion != null &&
            AppUpdateInfo.compareVersions(currentVersion, info.minimumVersion) < 0) ||
            (info.minimumBuild != null && currentBuild < info.minimumBuild)
        // Computed before the branch so both kinds share it; null when only builds are advertised.
        val target = info.latestVersion ?: info.minimumVersion
        // Required takes precedence, so the recommended check runs only when neither minimum is
        // unmet.
        if (required) return Decision(Kind.REQUIRED, target, info.url)

        // A build below `latestBuild` recommends even when the version names match, e.g. `2.6.2`
        // build 40 against build 41.
        val recommended = (info.latestVersion != null && AppUpdateInfo.compareVersions(currentVersion, info.latestVersion) < 0) ||
            (info.latestBuild != null && currentBuild < info.latestBuild)
        if (recommended) return Decision(Kind.RECOMMENDED, target, info.url)

        return Decision.NONE
    }
}
