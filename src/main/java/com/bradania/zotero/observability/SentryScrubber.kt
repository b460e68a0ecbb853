package com.bradania.zotero.observability

import com.bradania.zotero.ai.OwnKeyRedaction
import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.protocol.SentryStackTrace
import java.io.File
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Dedicated PII scrubber for Sentry events.
 *
 * It is a finite cleanup policy, not a claim to prove a document contains no personal
 * data. Each category keeps a category or shape where diagnostics need it and replaces
 * identifying detail with a placeholder:
 *  - known PII-bearing field names are dropped outright [REDACTED_EXTRA_KEYS];
 *  - free-text deny-list redaction (paths, URLs, emails, DOIs, file URIs);
 *  - file paths become extension categories and profile paths become stable placeholders;
 *  - extra, context and breadcrumb values are scrubbed recursively;
 *  - HTTP breadcrumbs keep the scheme and host instead of the full URL;
 *  - user, server name, device name, cookies, request headers/body/query and
 *    environment are removed.
 *
 * The inputs for name and home-dir redaction (home dirs and reported account names)
 * ride in [Env]; [env] holds the default used when a call passes none.
 */
object SentryScrubber {

    /**
     * Inputs feeding name and path redaction.
     *
     *  - [homeDirs] (longest match first): absolute-path roots. Anything inside one is
     *    collapsed to `~` + the remainder. A path not under a known root is instead
     *    redacted when it passes through a user-profile segment (see [profilePrefix]).
     *  - [userNames]: reported name tokens, scrubbed case-insensitively wherever they
     *    appear in free text.
     */
    data class Env(
        val userNames: List<String>,
        val homeDirs: List<String>,
    ) {
        companion object {
            /** No runtime inputs — known profile-path shapes still scrub. */
            val EMPTY = Env(userNames = emptyList(), homeDirs = emptyList())

            /** Build from raw inputs: drop blanks / dedupe, and expand each reported name
             * into its trimmed form, the part before any `@`, and the tokens of that part. */
            fun of(dirs: List<String>, names: List<String>): Env {
                val userNames = names
                    .flatMapTo(mutableListOf()) { reported ->
                        val trimmed = reported.trim()
                        if (trimmed.isBlank()) {
                            emptyList()
                        } else {
                            val localPart = trimmed.substringBefore('@')
                            buildList {
                                add(trimmed)
                                if (localPart != trimmed) add(localPart)
                                addAll(localPart.split(*charArrayOf()))
                            }
                        }
                    }
                    .map(String::trim)
                    .filter(String::isNotBlank)
                    .distinct()
                return Env(
                    userNames = userNames,
                    homeDirs = dirs.filter { it.isNotBlank() }.distinct(),
                )
            }
        }
    }

    /** Default inputs used when a call passes no [Env]. */
    @Volatile
    var env: Env = Env.EMPTY

    /**
     * Redact every PII-bearing field of [event] in place and return it.
     */
    fun scrub(event: SentryEvent, env: Env = SentryScrubber.env): SentryEvent {
        // No user / device identity, no server-name hostname.
        event.user = null
        event.serverName = null
        event.contexts.device?.name = null

        // Drop the known PII-bearing keys, and scrub the remaining values recursively
        // (maps/lists/strings). Other values are left as-is.
        event.extras?.keys?.toList()?.forEach { key ->
            val lowered = key.lowercase()
            if (REDACTED_EXTRA_KEYS.any { lowered.contains(it) }) {
                event.removeExtra(key)
            } else {
                event.getExtra(key)?.let { event.setExtra(key, redactValue(it, env)) }
            }
        }

        // Message text, exception values and stack locations.
        event.message?.apply {
            formatted = formatted?.let { redactText(it, env) }
            message = message?.let { redactText(it, env) }
            params = params?.map { redactText(it, env) }
        }
        event.exceptions?.forEach { exception ->
            exception.value = exception.value?.let { redactText(it, env) }
            scrubStack(exception.stacktrace, env)
        }
        event.threads?.forEach { scrubStack(it.stacktrace, env) }
        event.debugMeta?.images?.forEach { image ->
            image.codeFile = image.codeFile?.let { profilePrefix(it, env) }
            image.debugFile = image.debugFile?.let { profilePrefix(it, env) }
        }

        // Breadcrumbs attached to the event get the same treatment as single ones.
        event.breadcrumbs?.forEach { scrubBreadcrumb(it, env) }

        // An event-level Request URL is represented by its origin only.
        event.request?.apply {
            url = url?.let { origin(it) }
            queryString = null
            fragment = null
            cookies = null
            headers = null
            envs = null
            data = null
        }

        // Tags are scrubbed as free text in case a name / path was stored there.
        event.tags?.keys?.toList()?.forEach { key ->
            event.getTag(key)?.let { event.setTag(key, redactText(it, env)) }
        }

        // Map and string contexts must not retain reported names or filesystem paths.
        scrubContexts(event, env)

        return event
    }

    /** Redact every map or string context that may contain reported names or paths. */
    private fun scrubContexts(event: SentryEvent, env: Env) {
        val contexts = event.contexts
        contexts.keys().toList().forEach { key ->
            val value = contexts.get(key)
            if (value is Map<*, *> || value is String) {
                contexts.put(key, redactValue(value, env))
            }
        }
    }

    /** Redact frame locations in one already-generated stack. */
    private fun scrubStack(stack: SentryStackTrace?, env: Env) {
        stack?.frames?.forEach { frame ->
            frame.absPath = frame.absPath?.let { profilePrefix(it, env) }
            frame.filename = frame.filename?.let { profilePrefix(it, env) }
            frame.`package` = frame.`package`?.let { profilePrefix(it, env) }
        }
    }

    /** Remove HTTP query/fragment data, reduce HTTP URLs to their origin and redact each
     * other metadata value. Mutates and returns [crumb]. */
    fun scrubBreadcrumb(crumb: Breadcrumb, env: Env = SentryScrubber.env): Breadcrumb {
        crumb.message = crumb.message?.let { redactText(it, env) }
        val isHttpBreadcrumb = crumb.category == "http" || crumb.type == "http"
        crumb.data.keys.toList().forEach { key ->
            val value = crumb.getData(key)
            when {
                isHttpBreadcrumb && key in HTTP_DROPPED_KEYS -> crumb.removeData(key)
                isHttpBreadcrumb && key == "url" && value is String ->
                    crumb.setData(key, origin(value))
                value != null -> crumb.setData(key, redactValue(value, env))
            }
        }
        return crumb
    }

    /**
     * Redact PII found in a free-text [text] (a message, an exception value, or a string
     * parameter). Keys, file URLs, URLs, emails, DOIs, paths, quoted file names and
     * reported account names are each handled by the expression noted below.
     */
    fun redactText(text: String, env: Env = SentryScrubber.env): String {
        if (text.isEmpty()) return text
        val known = OwnKeyRedaction.redactKeys(text)
        // file:… → <path> plus the file's extension.
        val withFiles = FILE_URL.replace(known) { match ->
            "<path>${extensionOf(match.value)}"
        }
        // A URL keeps its scheme and host; any path or query becomes `/<redacted>`.
        val withUrls = HTTP_URL.replace(withFiles) { match ->
            val host = match.groupValues[2].substringAfterLast('@')
            val suffix = if (match.groupValues[3].isEmpty()) "" else "/<redacted>"
            "${match.groupValues[1]}://$host$suffix"
        }
        val withMail = EMAIL.replace(withUrls, "<email>")
        val withoutDois = DOI.replace(withMail, "")
        val withPaths = redactPaths(withoutDois)
        // Quoted file names keep only their lowercased extension.
        val withQuoted = QUOTED_FILE.replace(withPaths) { match ->
            "${match.groupValues[1]}< file>.${match.groupValues[3].lowercase()}${match.groupValues[4]}"
        }
        var out = withQuoted
        for (name in env.userNames.distinct().sortedByDescending { it.length }) {
            if (name.length < 3) continue
            if (name.lowercase() in COMMON_NAMES) continue
            out = out.replace(Regex("" + Regex.escape(name) + "", RegexOption.IGNORE_CASE), "<user>")
        }
        return out
    }

    /** Recurse through JSON-ish composed parameter values, redacting only string
     * leaves so map and list structure remains visible. Other leaves are kept as-is. */
    private fun redactValue(value: Any?, env: Env): Any? = when (value) {
        is String -> redactText(value, env)
        is Map<*, *> -> value.mapValues { redactValue(it.value, env) }
        is List<*> -> value.map { redactValue(it, env) }
        null -> null
        else -> value
    }

    /** Replace each path-shaped run with `<path>` plus its extension, ending the run at a
     * terminator or after the last known extension. */
    private fun redactPaths(text: String): String {
        val output = StringBuilder()
        var index = 0
        while (index < text.length) {
            val match = PATH_START.find(text, index) ?: break
            val start = match.range.first + match.groupValues[1].length
            output.append(text, index, start)
            index = start
            while (index < text.length && text[index] !in PATH_TERMINATORS) index++
            val target = text.substring(start, index)
            val finalExtension = KNOWN_EXTENSION.findAll(target).lastOrNull()
            if (finalExtension != null) index = start + finalExtension.range.last + 1
            output.append("<path>").append(extensionOf(text.substring(start, index)))
        }
        output.append(text, index, text.length)
        return output.toString()
    }

    private fun extensionOf(path: String): String {
        val extension = path.trimEnd(*charArrayOf()).substringAfterLast('/')
            .substringAfterLast('\\').substringAfterLast('.', "")
        return if (extension.isEmpty() || extension.length > 5 || extension.any { !it.isLetterOrDigit() || it.code >= 0x80 }) "" else ".${extension.lowercase()}"
    }

    /** Reduce a URL to `scheme://host`; userinfo and unparsable URLs are not transmitted. */
    fun origin(url: String): String {
        val match = ORIGIN.find(url) ?: return "<redacted>"
        val host = match.groupValues[2].substringAfterLast('@')
        return "${match.groupValues[1]}://$host"
    }

    /** Replace a leading reported-home ([Env.homeDirs]) with `~` (longest match first),
     * else fall back to the well-known-profile patterns (keeping the shape, swapping the
     * username). A path under neither passes through unchanged. */
    fun profilePrefix(path: String, env: Env = SentryScrubber.env): String {
        for (home in env.homeDirs.sortedByDescending { it.length }) {
            if (home.length < 3) continue
            val normalizedHome = home.replace('\\', '/').trimEnd(*charArrayOf())
            val normalizedPath = path.replace('\\', '/')
            if (normalizedPath.equals(normalizedHome, ignoreCase = true) ||
                normalizedPath.startsWith("$normalizedHome/", ignoreCase = true)
            ) {
                return "~${path.substring(home.trimEnd(*charArrayOf()).length)}"
            }
        }
        for ((pattern, replacement) in PROFILE_PATTERNS) {
            if (pattern.containsMatchIn(path)) return path.replaceFirst(pattern, replacement)
        }
        return path
    }

    // Patterns --------------------------------------------------------------

    // A path starts at a Windows drive, UNC, `~` or well-known Unix root and stops after
    // its last known extension or at a terminator character.
    private const val EXTENSIONS = "pdf|json|jsonl|md|txt|xml|zip|db|sqlite|sqlite3|wal|shm|png|jpg|jpeg|gif|webp|csv|tsv|bib|ris|docx|doc|odt|rtf|epub|html|htm|log|tmp|part|ink|dat|bin|dll|so|dylib|jar|kt|java|properties|lock|rectoly|bak|enc|key|cache|idx|apk|aab"
    private val FILE_URL = Regex("file:(?://)?[^\\s\"'<>`]+", RegexOption.IGNORE_CASE)
    private val HTTP_URL =
        Regex("(https?|content)://([^/\\s?#\"'<>`]+)([^\\s\"'<>`]*)", RegexOption.IGNORE_CASE)
    private val ORIGIN = Regex("")
    private val DOI = Regex("")
    private val EMAIL = Regex("")
    private val PATH_START = Regex("(^|[\\s\"'`(\\[{=:,;“‘])(\\\\\\\\\\?\\\\[A-Za-z]:[\\\\/]|[A-Za-z]:[\\\\/]|\\\\\\\\[^\\\\\\s]+\\\\|~[\\\\/]|/(?:data|storage|sdcard|mnt|Users|home|var|private|tmp|Library|Volumes|Applications|System|opt|media|root|srv|run|usr|etc)(?=/))")
    private val PATH_TERMINATORS = setOf('\n', '\r', '\t', '"', '\'', '`', '<', '>', '|', '“', '”', '‘', '’')
    private val KNOWN_EXTENSION = Regex("\\.(?:$EXTENSIONS)(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
    private val QUOTED_FILE =
        Regex("", RegexOption.IGNORE_CASE)

    // Well-known home/profile roots: the username path segment is swapped for a generic
    // `<user>` / `<app>` placeholder (the shape is kept, the identifying name is dropped).
    private val PROFILE_PATTERNS: List<Pair<Regex, String>> = listOf(
        Regex("^(/data/(?:user/\\d+|data|user_de/\\d+)/)[^/]+") to "\$1<app>",
        Regex("^((?:\\\\\\\\\\?\\\\)?[A-Za-z]:[\\\\/](?:Users|Documents and Settings)[\\\\/])[^\\\\/]+", RegexOption.IGNORE_CASE) to "\$1<user>",
        Regex("^(/Users/)[^/]+") to "\$1<user>",
        Regex("^(/home/)[^/]+") to "\$1<user>",
    )

    // Values never redacted as account names: generic words plus the product's own
    // provider names.
    private val COMMON_NAMES: Set<String> = setOf(
        "user", "users", "admin", "administrator", "root", "owner", "guest", "test",
        "default", "public", "runner", "system", "home", "local",
        "android", "bradania", "mendeley", "zotero",
    )

    // Keys whose values carry user content or paths and are dropped from `extras`
    // wholesale. Lowercased substring match, so `documentTitle`, `file_path`,
    // `itemTitle`, `userEmail` etc. all match.
    private val REDACTED_EXTRA_KEYS =
        listOf("title", "path", "email", "token", "annotation", "document")

    // Data keys dropped from HTTP breadcrumbs.
    private val HTTP_DROPPED_KEYS =
        setOf("http.query", "http.fragment", "query", "fragment")

    /** The absolute paths of the non-null [dirs]; feeds [Env] homeDirs. */
    fun dirsOf(vararg dirs: File?): List<String> = dirs.mapNotNull { it?.absolutePath }
}
