package com.bradania.zotero.observability

import android.content.Context
import android.util.Log
import com.bradania.zotero.BuildConfig
import com.bradania.zotero.edition.BradaniaEdition
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

/// Sentry wiring. Crash capture only — tracing and profiling stay off.
/// Data minimisation:
/// - sendDefaultPii = false (no IP, no device name, no user identity)
/// - attachScreenshot / attachViewHierarchy = false
/// - beforeSend / beforeBreadcrumb run events and breadcrumbs through
///   SentryScrubber; release carries the edition's Sentry release name
///   plus the app version
///
/// The sharing setting followed via `Observability` gates the SDK.
/// When off, `init()` is never called. Flipping on starts it; flipping
/// off closes it.
object CrashReporting {

    private const val TAG = "BradaniaCrash"

    private const val SENTRY_DSN = "https://public-key@o0.ingest.sentry.example/0"

    @Volatile var isReady: Boolean = false
        private set

    /// Stored at bind time so `start` can initialise the SDK and build
    /// the scrubber env from the app's directories.
    private var appContext: Context? = null

    /// Subscribes to the sharing setting and starts or stops the SDK
    /// to match.
    fun bind(context: Context) {
        appContext = context.applicationContext
        Observability.follow { applySharing(it) }
    }

    /// Start or stop the SDK to match the sharing flag and the DSN guard.
    fun applySharing(allowed: Boolean) {
        val enabled = allowed &&
            SentryDsnGuard.mayStart(SentryDsnGuard.verdict(SENTRY_DSN), true)
        // Acts only on a change of state, so repeated calls with the same result do nothing.
        if (enabled && !isReady) start()
        else if (!enabled && isReady) stop()
    }

    private fun start() {
        // Without a prior bind() there is no context, so start returns quietly and isReady stays
        // false.
        val ctx = appContext ?: return
        runCatching {
            // The env is set before init so the first event or breadcrumb is already scrubbed
            // against the app's directories and account names.
            SentryScrubber.env = envOf(ctx)
            SentryAndroid.init(ctx) { options ->
                options.dsn = SENTRY_DSN
                options.release = BradaniaEdition.current.sentryReleaseName("android") + "@" + BuildConfig.VERSION_NAME
                options.setTag("edition", BradaniaEdition.current.serverName)
                options.environment = "production"
                options.isSendDefaultPii = false
                options.isAttachServerName = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                options.tracesSampleRate = 0.0
                options.profilesSampleRate = 0.0
                options.isAnrEnabled = true
                options.isEnableUserInteractionTracing = false
                options.isEnableUserInteractionBreadcrumbs = false
                options.isEnableNdk = false
                options.isDebug = false
                // If scrubbing throws, null is returned and Sentry drops the event rather than
                // sending it unscrubbed.
                options.setBeforeSend { event, _ ->
                    runCatching { SentryScrubber.scrub(event) }.getOrNull()
                }
                // Same rule for breadcrumbs: a scrubber failure drops the breadcrumb.
                options.setBeforeBreadcrumb { breadcrumb, _ ->
                    runCatching { SentryScrubber.scrubBreadcrumb(breadcrumb) }.getOrNull()
                }
            }
            // Reached only when init did not throw, so a failed start leaves isReady false and
            // capture and breadcrumb stay no-ops.
            isReady = true
            DiagnosticLog.observer = { category, message ->
                // Guard against delivery after the SDK was closed.
                if (isReady) {
                    val breadcrumb = io.sentry.Breadcrumb().apply {
                        this.category = category
                        this.message = message
                        // Messages prefixed with "! " are lifted to
                        // WARNING; everything else stays INFO.
                        level = if (message.startsWith("! "))
                            io.sentry.SentryLevel.WARNING
                        else
                            io.sentry.SentryLevel.INFO
                    }
                    io.sentry.Sentry.addBreadcrumb(breadcrumb)
                }
            }
        }.onFailure { Log.w(TAG, "Sentry start failed: ${it.javaClass.simpleName}") }
    }

    private fun stop() {
        // Detach the observer before closing so later DiagnosticLog messages are not forwarded to
        // a closed SDK.
        DiagnosticLog.observer = null
        runCatching { Sentry.close() }
        // Cleared even when close throws, because that failure is swallowed above.
        isReady = false
    }

    fun capture(error: Throwable, tags: Map<String, String> = emptyMap()) {
        if (!isReady) return
        runCatching {
            Sentry.captureException(error) { scope ->
                tags.forEach { (k, v) -> scope.setTag(k, v) }
            }
        }
    }

    fun breadcrumb(category: String, message: String, data: Map<String, String> = emptyMap()) {
        if (!isReady) return
        runCatching {
            val crumb = io.sentry.Breadcrumb().apply {
                this.category = category
                this.message = message
                data.forEach { (k, v) -> setData(k, v) }
            }
            Sentry.addBreadcrumb(crumb)
        }
    }

    private fun envOf(context: Context) = SentryScrubber.Env.of(
        dirs = SentryScrubber.dirsOf(
            context.filesDir,
            context.cacheDir,
            context.noBackupFilesDir,
            context.getExternalFilesDir(null),
            runCatching { android.os.Environment.getExternalStorageDirectory() }.getOrNull(),
        ),
        // Account display names, so the scrubber can mask them in event text.
        names = runCatching { com.bradania.zotero.zotero.AccountStore.accounts.map { it.displayName } }
            .getOrDefault(emptyList()),
    )
}
