package com.bradania.zotero.update

import com.bradania.zotero.ai.MainlandAIConfig
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The parsed fields of one platform entry in the update JSON, found under `platforms.<key>`.
 *
 * Keys outside the platform entry are ignored, as are keys this class does not read. A missing
 * field means "not advertised", never a signal.
 */
data class AppUpdateInfo(
    val minimumVersion: String? = null,
    val minimumBuild: Int? = null,
    val latestVersion: String? = null,
    val latestBuild: Int? = null,
    val url: String? = null,
    /** Non-empty `message` texts, keyed by language tag. */
    val messages: Map<String, String> = emptyMap(),
    /** Host-side stop marker: [STOP_ALL] or a version. */
    val translationHostOff: String? = null,
    /** Request-side stop marker: [STOP_ALL] or a version. */
    val translationRequestsOff: String? = null,
    /** The decoded `aiMainland` entry; null when it could not be decoded. See [MainlandAIConfig]. */
    val aiMainland: MainlandAIConfig? = null,
) {
    /** True when [translationHostOff] applies to [version]. */
    fun hostStopped(version: String): Boolean = stops(translationHostOff, version)

    /** True when [translationRequestsOff] applies to [version]. */
    fun requestsStopped(version: String): Boolean = stops(translationRequestsOff, version)

    /**
     * Returns the message for the reader's language, matching on the full language tag first and
     * then the bare language (`zh-CN` → `zh`), falling back to `en`. Null when none of these is
     * present.
     */
    fun messageFor(languageTag: String): String? {
        val want = languageTag.lowercase(Locale.ROOT)
        messages.entries.firstOrNull { it.key.lowercase(Locale.ROOT) == want }?.let { return it.value }
        // Splitting on both `-` and `_` reduces `zh-Hant-TW` or `zh_TW` to `zh`.
        val bare = want.substringBefore('-').substringBefore('_')
        messages.entries.firstOrNull { it.key.lowercase(Locale.ROOT) == bare }?.let { return it.value }
        // Unlike the two matches above, this lookup is case-sensitive, so only a lowercase `en`
        // key serves as the fallback.
        return messages["en"]
    }

    companion object {
        /** A stop marker meaning "regardless of version". */
        const val STOP_ALL = "all"

        /**
         * With every field null, the policy returns Decision.NONE for this value and no stop
         * marker applies.
         */
        val NONE = AppUpdateInfo()

        /** True when a stop marker applies to [version]: "all", or a version the user is below. */
        fun stops(value: String?, version: String): Boolean {
            // A null, empty or blank marker never stops anything.
            val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return false
            if (v.equals(STOP_ALL, ignoreCase = true)) return true
            if (!VERSION.matches(v)) return false // malformed markers never stop
            // With marker `3.0`, a user on `2.6.2` is stopped; users on `3.0` or `3.0.1` are not.
            return compareVersions(version, v) < 0 // stop only when the user is strictly below the tag
        }

        /** One to four dot-separated numeric segments. */
        private val VERSION = Regex("""\d+(\.\d+){0,3}""")

        /**
         * Extracts this platform's entry from the manifest body's `platforms.<key>` object.
         * Throws when `platforms` is missing; returns [NONE] when the platform has no entry.
         */
        @Throws(JSONException::class)
        fun decode(body: String, platform: String): AppUpdateInfo {
            // Unparseable JSON throws JSONException here; a missing or non-object `platforms`
            // throws IllegalArgumentException instead.
            val platforms = JSONObject(body).optJSONObject("platforms")
                ?: throw IllegalArgumentException("no platforms")
            // The platform key is matched exactly, case included.
            val entry = platforms.optJSONObject(platform) ?: return NONE
            return fromJson(entry)
        }

        fun fromJson(entry: JSONObject): AppUpdateInfo {
            val messages = entry.optJSONObject("message")?.let { m ->
                m.keys().asSequence()
                    .mapNotNull { k -> m.optString(k).takeIf { it.isNotEmpty() }?.let { k to it } }
                    .toMap()
            } ?: emptyMap()
            // A build key that is present but not numeric decodes as 0, not null, because optInt
            // falls back to 0.
            return AppUpdateInfo(
                minimumVersion = entry.optString("minimumVersion").takeIf { it.isNotEmpty() },
                minimumBuild = if (entry.has("minimumBuild")) entry.optInt("minimumBuild") else null,
                latestVersion = entry.optString("latestVersion").takeIf { it.isNotEmpty() },
                latestBuild = if (entry.has("latestBuild")) entry.optInt("latestBuild") else null,
                url = entry.optString("url").takeIf { it.isNotEmpty() },
                messages = messages,
                translationHostOff = entry.optString("translationHostOff").takeIf { it.isNotEmpty() },
                translationRequestsOff = entry.optString("translationRequestsOff").takeIf { it.isNotEmpty() },
                aiMainland = MainlandAIConfig.decode(entry.opt("aiMainland")),
            )
        }

        /**
         * Compares two dot-separated numeric versions (`"2.6.2"` vs `"3.0"`), segment by segment;
         * a missing/non-numeric segment counts as 0. Negative when [a] < [b].
         */
        fun compareVersions(a: String, b: String): Int {
            // Missing or non-numeric segments count as 0, so `3` equals `3.0` and `2.x` equals
            // `2.0`; `2.6.2` against `3.0` returns -1 at the first segment.
            val pa = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { 0 }
                val y = pb.getOrElse(i) { 0 }
                if (x != y) return if (x < y) -1 else 1
            }
            return 0
        }
    }
}
