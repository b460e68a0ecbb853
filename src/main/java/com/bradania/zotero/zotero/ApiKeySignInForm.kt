package com.bradania.zotero.zotero

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State and runner for the sign-in API-key sheet.
 *
 * A key that turns out to be read-only keeps the sheet open: it holds the
 * credentials in [readOnly] until the user leaves.
 */
class ApiKeySignInForm(
    val origin: Analytics.SignInOrigin,
    /** Looks a key up; defaults to [ZoteroOAuth.keyInfo]. */
    private val lookUp: suspend (String) -> ZoteroOAuth.KeyInfo = { ZoteroOAuth.keyInfo(it) },
) {
    var busy by mutableStateOf(false); private set
    var problem by mutableStateOf<Analytics.FailureReason?>(null); private set
    var detail by mutableStateOf<String?>(null); private set

    /** Set when the key holds no write grant. */
    var readOnly by mutableStateOf<ZoteroCredentials?>(null); private set

    private var checking: Job? = null

    /** True once a read-only key is held. */
    val leavingFinishes: Boolean get() = readOnly != null

    /**
     * Validate a key and sign in with it.
     *
     * [landed] hands the caller the credentials and what the key was granted.
     * [failed] is told of any error other than cancellation.
     */
    fun submit(
        scope: CoroutineScope,
        raw: String,
        landed: suspend (ZoteroCredentials, ZoteroOAuth.KeyInfo) -> Unit,
        failed: (Exception) -> Unit = {},
    ): Job? {
        // A second submit while a check runs is ignored and gets no job, so only one check is ever
        // in flight.
        if (busy) return null
        val key = ZoteroOAuth.normalizedKey(raw)
        // Input that normalizes to empty starts nothing and leaves earlier problem and detail in
        // place.
        if (key.isEmpty()) return null
        busy = true
        problem = null
        detail = null
        checking = scope.launch {
            try {
                val (credentials, info) = ZoteroOAuth.signInWithKey(key, lookUp)
                landed(credentials, info)
                // Set only after landed returns, so a read-only key is held only once the caller
                // has the credentials.
                if (!info.canWrite) readOnly = credentials
            } catch (e: CancellationException) {
                // Rethrown so a cancelled check is not classified or reported as a failure; left()
                // does the reporting.
                throw e
            } catch (e: Exception) {
                // Diagnostic detail: flow, exception type and HTTP status when known.
                detail = listOfNotNull(
                    "api-key",
                    e::class.simpleName,
                    (e as? ZoteroApiException)?.code?.takeIf { it > 0 }?.let { "HTTP $it" },
                ).joinToString(" / ")
                failed(e)
                val reason = Analytics.classify(e)
                problem = reason
                Analytics.authFailed(reason, origin, via = Analytics.SignInVia.API_KEY)
            } finally {
                // Cleared on success, failure and cancellation alike, so the form never stays
                // stuck busy.
                busy = false
            }
        }
        return checking
    }

    /** Cancels any running check; reports a cancelled sign-in unless a read-only key is held. */
    fun left() {
        checking?.cancel()
        checking = null
        // Also reports CANCELLED when no check was ever started.
        if (leavingFinishes) return
        Analytics.authFailed(
            Analytics.FailureReason.CANCELLED,
            origin,
            via = Analytics.SignInVia.API_KEY,
        )
    }
}
