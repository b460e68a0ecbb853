package com.bradania.zotero.update

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.update.AppUpdatePolicy.Decision
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app update discovery (`/api/app-update`).
 *
 * It only tells the user a newer build exists; it never downloads or installs anything.
 * Fail-quiet: a fetch error is logged and yields no body, so it never breaks or blocks the app.
 *
 * Persistence is behind two small interfaces ([Store], [Source]); the running app wires
 * SharedPreferences ([PreferencesStore]) and OkHttp ([OkHttpSource]).
 */
class AppUpdateChecker(
    private val store: Store,
    private val source: Source,
    private val platform: String,
    private val currentVersion: String,
    private val currentBuild: Int,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // The client header is built as "platform/version (build)". For example, "android", "1.4.0"
    // and 42 give "android/1.4.0 (42)". Preferences are opened on the application context so no
    // Activity is retained.
    constructor(
        context: Context,
        platform: String,
        currentVersion: String,
        currentBuild: Int,
        endpoint: () -> String = { DEFAULT_ENDPOINT },
        http: OkHttpClient = defaultHttp(),
        now: () -> Long = { System.currentTimeMillis() }
    ) : this(
        PreferencesStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)),
        OkHttpSource(http, endpoint, "$platform/$currentVersion ($currentBuild)"),
        platform,
        currentVersion,
        currentBuild,
        now
    )

    /** What one fetch returns: the raw manifest JSON, or null when the check failed. */
    interface Source {
        suspend fun fetch(): String?
    }

    /**
     * Durable state. The manifest **body** is stored verbatim and decoded again on start; the
     * check and dismissal bookkeeping lives beside it.
     */
    interface Store {
        var checkedAtMillis: Long
        var body: String?
        var dismissedLatest: String?

        /** When [body] was stored. */
        var bodyAtMillis: Long
            get() = 0L
            set(_) {}
    }

    /** SharedPreferences-backed [Store]. */
    class PreferencesStore(private val prefs: SharedPreferences) : Store {
        override var checkedAtMillis: Long
            get() = prefs.getLong(KEY_CHECKED_AT, 0L)
            set(value) = prefs.edit { putLong(KEY_CHECKED_AT, value) }

        override var body: String?
            get() = prefs.getString(KEY_BODY, null)
            set(value) = prefs.edit { putString(KEY_BODY, value) }

        override var dismissedLatest: String?
            get() = prefs.getString(KEY_DISMISSED, null)
            set(value) = prefs.edit { putString(KEY_DISMISSED, value) }

        override var bodyAtMillis: Long
            get() = prefs.getLong(KEY_BODY_AT, 0L)
            set(value) = prefs.edit { putLong(KEY_BODY_AT, value) }
    }

    /**
     * OkHttp-backed [Source]: GETs the manifest on the IO dispatcher, null on any failure. The
     * endpoint is read at each fetch, so a process-wide checker follows [BASE_PROPERTY].
     */
    class OkHttpSource(
        private val http: OkHttpClient,
        private val endpoint: () -> String,
        private val clientHeader: String
    ) : Source {
        /**
         * execute() blocks, so the call runs on the IO dispatcher.
         */
        override suspend fun fetch(): String? = withContext(Dispatchers.IO) {
            val result = runCatching {
                val request = Request.Builder()
                    .url(endpoint())
                    .header("Accept", "application/json")
                    .header("X-Bradania-Client", clientHeader)
                    .get()
                    .build()
                http.newCall(request).execute().use { response ->
                    if (response.code != 200) throw IOException("http ${response.code}")
                    response.body.string()
                }
            }
            // Only the exception class name is logged, not its message.
            result.exceptionOrNull()?.let { Log.i(TAG, "check failed: ${it.javaClass.simpleName}") }
            result.getOrNull()
        }
    }

    /** The manifest decoded against the current (version,build). */
    @Volatile
    private var currentInfo: AppUpdateInfo = decodeStored()

    /** Decision and dismissed target, held in state Compose can observe (see [singletonStateOf]). */
    private val decisionState: MutableState<Decision> =
        singletonStateOf(AppUpdatePolicy.decide(currentVersion, currentBuild, currentInfo))

    // Serialize the fetch-and-apply so decisions replace one another in order.
    private val checking = Mutex()

    private val dismissedLatestState: MutableState<String?> = singletonStateOf(store.dismissedLatest)

    /** The state Compose observes; mirrors the persisted manifest until the next check replaces it. */
    var decision: Decision
        get() = decisionState.value
        private set(value) {
            decisionState.value = value
        }

    /** The current decoded manifest. */
    val current: AppUpdateInfo
        get() = currentInfo

    /** When the manifest body was cached, or null when there is no cached body yet. */
    val bodyReceivedAtMillis: Long?
        get() {
            val at = store.bodyAtMillis
            // A Store that does not override bodyAtMillis always reports 0 here, so it never
            // exposes a receive time.
            return if (at > 0 && store.body != null) at else null
        }

    /** The newest version the user dismissed the card for (survives restarts); null if never. */
    val dismissedLatest: String?
        get() = dismissedLatestState.value

    /**
     * The decision to surface as the recommendation card, or null: only a RECOMMENDED decision
     * whose target the user has not dismissed.
     */
    val pendingRecommendation: Decision?
        get() =
            decision.takeIf { it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.target != dismissedLatest }

    /** Hide the current recommendation card; a newer target re-offers automatically. */
    fun dismissRecommendation() {
        // The target is persisted before the observable state is set. pendingRecommendation
        // compares targets by equality, so any different target shows the card again.
        val target = decision.target
        store.dismissedLatest = target
        dismissedLatestState.value = target
    }

    /** The manifest's message for [languageTag]. */
    fun messageFor(languageTag: String): String? = currentInfo.messageFor(languageTag)

    /**
     * Self-gated poll: fetch only when the stored check is old enough (`AppUpdatePolicy.isStale`),
     * otherwise replay the stored decision WITHOUT any network call. Returns the (possibly updated)
     * decision.
     */
    suspend fun checkIfStale(): Decision = checking.withLock {
        // This early return happens while the mutex is held, so a concurrent check() waits and
        // cannot interleave with it.
        if (!AppUpdatePolicy.isStale(store.checkedAtMillis, now())) return decision
        fetchAndApply()
    }

    /** Check NOW and replace the cached body; concurrency-safe. */
    suspend fun check(): Decision = checking.withLock { fetchAndApply() }

    private suspend fun fetchAndApply(): Decision {
        val body = source.fetch()
        // The check time is recorded before the body is judged, so a failed or undecodable fetch
        // still counts as a check and defers the next stale-gated fetch just as a success would.
        store.checkedAtMillis = now()
        // Only ever cache a body that DECODES: a response with an invalid shape (html, truncated)
        // must not clobber the last known-good manifest.
        val decoded = body?.let { runCatching { AppUpdateInfo.decode(it, platform) }.getOrNull() }
        // On a failed fetch or bad body, both the stored body and currentInfo keep the last good
        // manifest; store and memory change together or not at all.
        if (decoded != null) {
            store.body = body
            // now() is read again here, so bodyAtMillis can be slightly later than
            // checkedAtMillis.
            store.bodyAtMillis = now()
            currentInfo = decoded
        }
        // Re-evaluate against the current manifest even when nothing new was decoded.
        decision = AppUpdatePolicy.decide(currentVersion, currentBuild, currentInfo)
        return decision
    }

    // A stored body that no longer decodes falls back to NONE, so construction never throws on
    // corrupt preferences.
    private fun decodeStored(): AppUpdateInfo =
        store.body?.let { runCatching { AppUpdateInfo.decode(it, platform) }.getOrElse { AppUpdateInfo.NONE } }
            ?: AppUpdateInfo.NONE

    companion object {
        /**
         * Renaming the file or any key orphans data already saved under the old name.
         */
        private const val PREFS = "app_update"
        private const val KEY_CHECKED_AT = "checkedAt"
        private const val KEY_BODY = "body"
        private const val KEY_BODY_AT = "bodyAt"
        private const val KEY_DISMISSED = "dismissedLatest"

        private const val TAG = "BradaniaUpdate"

        /** The system property that points the update server at another one, e.g. a replacement on this machine. */
        const val BASE_PROPERTY = "bradania.update.base"

        /** The update server: the manifest and the APKs, unless [BASE_PROPERTY] names another server. */
        val BASE: String
            get() = (System.getProperty(BASE_PROPERTY) ?: "https://updates.example").trimEnd('/')

        /** Default manifest endpoint. */
        val DEFAULT_ENDPOINT: String
            get() = "$BASE/api/app-update"

        /**
         * A stalled server ends in a timeout exception, which fetch turns into null. Connect waits
         * up to 10 s and each read up to 15 s.
         */
        private fun defaultHttp(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .build()
    }
}
