package com.bradania.zotero.billing

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The UI state machine around email sign-in: the address step, the code
 * step, and the account actions (sign-out, deletion) of a signed-in user.
 */
object EmailSignIn {
    private const val TAG = "BradaniaAccount"

    enum class Stage { EMAIL, CODE }

    /**
     * Why an attempt failed, for the UI to word. The server's own message
     * is never shown to a user.
     */
    enum class Problem { INVALID_EMAIL, CODE_INVALID, RATE_LIMITED, MAIL_UNAVAILABLE, OFFLINE }
    /**
     * Null means the prompt is closed.
     */
    var stage: Stage? by singletonStateOf<Stage?>(null)
        private set
    var email: String by singletonStateOf("")
        private set
    var busy: Boolean by singletonStateOf(false)
        private set
    var problem: Problem? by singletonStateOf<Problem?>(null)
        private set

    /** State of the account actions (sign-out, deletion). */
    var accountBusy: Boolean by singletonStateOf(false)
        private set
    var accountProblem: Problem? by singletonStateOf<Problem?>(null)
        private set

    /** Where sign-in was offered from, reported with every analytics event. */
    private var origin: Analytics.EmailSignInOrigin = Analytics.EmailSignInOrigin.PURCHASE

    /** Whether the current session holds [token]. */
    fun isSessionHere(token: String): Boolean = BradaniaAccount.session?.token == token

    /** Opens the prompt at the address field. */
    fun begin(from: Analytics.EmailSignInOrigin) {
        origin = from
        stage = Stage.EMAIL
        problem = null
        Analytics.emailSignInPrompted(from = from)
    }

    fun cancel() {
        val open = stage ?: return
        // With no prompt open there is nothing to cancel, and no event is sent.
        Analytics.emailSignInCancelled(from = origin, step = open.step())
        reset()
    }

    /** Back to the address field, to correct it. */
    fun backToEmail() {
        // Only valid from the code step. The entered address is kept.
        if (stage != Stage.CODE) return
        stage = Stage.EMAIL
        problem = null
    }

    /**
     * Sends the address its code. Returns whether the code was requested;
     * only then does the prompt move on to the code step.
     */
    suspend fun sendCode(address: String): Boolean = request(address.trim(), resend = false)

    /**
     * [email] is only set once a request has succeeded, so a resend before that sends "", which
     * fails the shape check with INVALID_EMAIL.
     */
    suspend fun resend(): Boolean = request(email, resend = true)

    private suspend fun request(address: String, resend: Boolean): Boolean {
        // A second request while one is in flight is dropped without touching [problem].
        if (busy) return false
        problem = null
        if (!looksLikeAnAddress(address)) {
            problem = Problem.INVALID_EMAIL
            Analytics.emailSignInFailed(
                from = origin,
                step = Analytics.EmailSignInStep.EMAIL,
                reason = Analytics.EmailSignInFailure.INVALID,
            )
            return false
        }
        busy = true
        return try {
            server.requestCode(address, locale())
            // The address is stored only after the server has accepted it, so resend and verify
            // use an address that a code was actually sent to.
            email = address
            stage = Stage.CODE
            Analytics.emailSignInCodeRequested(from = origin, resend = resend)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, Analytics.EmailSignInStep.EMAIL)
            false
        } finally {
            busy = false
        }
    }

    /**
     * Redeems the code. On success the session is adopted and [signedIn]
     * runs with the origin of the prompt. Returns whether it succeeded.
     */
    suspend fun verify(code: String): Boolean {
        // A code is only accepted once a code has been requested.
        if (busy || stage != Stage.CODE) return false
        problem = null

        val digits = code.trim()
        // After trimming, exactly six ASCII digits are required. For example, " 012345 " passes,
        // but "12345" and "12a456" fail.
        if (digits.length != 6 || digits.any { it !in '0'..'9' }) {
            problem = Problem.CODE_INVALID
            Analytics.emailSignInFailed(
                from = origin,
                step = Analytics.EmailSignInStep.CODE,
                reason = Analytics.EmailSignInFailure.CODE_INVALID,
            )
            return false
        }

        busy = true
        return try {
            val session = server.redeem(email, digits)
            BradaniaAccount.adopt(BradaniaAccount.Session(session.userId, session.token, email))
            Analytics.emailSignInVerified(from = origin)
            val from = origin
            // The prompt is closed before the hand-off, so the UI leaves the code step even while
            // [signedIn] is still running. The origin was copied just above.
            reset()
            // Not cancelled with the caller, so the sign-in is always handed on.
            withContext(NonCancellable) { signedIn(from) }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e, Analytics.EmailSignInStep.CODE)
            false
        } finally {
            busy = false
        }
    }

    /**
     * Ends the session. The local session is dropped even when the server
     * does not confirm the sign-out.
     */
    suspend fun signOut() {
        val session = BradaniaAccount.session ?: return
        if (accountBusy) return
        accountBusy = true
        accountProblem = null
        try {
            // A failed revocation is only logged.
            val revoke = runCatching { server.signOut(session.token) }
            revoke.exceptionOrNull()?.let { failure ->
                log("sign-out not confirmed: ${failure::class.simpleName}")
            }
            leave(session.userId)
            Analytics.emailAccountSignedOut()
        } finally {
            accountBusy = false
        }
    }

    /**
     * Deletes the account on the server, then drops the local session.
     * Returns whether the deletion went through.
     */
    suspend fun deleteAccount(): Boolean {
        val session = BradaniaAccount.session ?: return false
        if (accountBusy) return false
        accountBusy = true
        accountProblem = null
        return try {
            try {
                server.deleteAccount(session.token)
            } catch (e: BradaniaAccountServer.Failure.SessionInvalid) {
                // The session is no longer valid on the server, so it is
                // dropped locally too.
                leave(session.userId)
                // Returning from inside the try still runs the finally block, which clears
                // [accountBusy].
                return false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("delete: ${e::class.simpleName}")
                accountProblem = Problem.OFFLINE
                return false
            }
            leave(session.userId)
            Analytics.emailAccountDeleted()
            true
        } finally {
            accountBusy = false
        }
    }

    /** Drops the local session and hands the user id that left to [left]. */
    private fun leave(userId: String) {
        // The session is cleared before [left] runs, so [left] always sees no session.
        BradaniaAccount.clear()
        left(userId)
    }

    private fun fail(e: Exception, at: Analytics.EmailSignInStep) {
        val (problem, failure) = when (e) {
            is BradaniaAccountServer.Failure.Invalid -> {
                // On the code step "invalid" means the code itself.
                val problem =
                    if (at == Analytics.EmailSignInStep.EMAIL) Problem.INVALID_EMAIL else Problem.CODE_INVALID
                problem to Analytics.EmailSignInFailure.INVALID
            }
            is BradaniaAccountServer.Failure.CodeInvalid ->
                Problem.CODE_INVALID to Analytics.EmailSignInFailure.CODE_INVALID
            is BradaniaAccountServer.Failure.RateLimited ->
                Problem.RATE_LIMITED to Analytics.EmailSignInFailure.RATE_LIMITED
            is BradaniaAccountServer.Failure.MailUnavailable ->
                Problem.MAIL_UNAVAILABLE to Analytics.EmailSignInFailure.MAIL_UNAVAILABLE
            is BradaniaAccountServer.Failure.Unavailable ->
                Problem.OFFLINE to Analytics.EmailSignInFailure.NETWORK
            else ->
                Problem.OFFLINE to Analytics.EmailSignInFailure.UNKNOWN
        }
        // The class name only, never the message.
        log("${at.wire}: ${e::class.simpleName}")
        // Qualified because the local `problem` shadows the property.
        this.problem = problem
        Analytics.emailSignInFailed(from = origin, step = at, reason = failure)
    }

    private fun reset() {
        stage = null
        email = ""
        problem = null
    }

    private fun Stage.step(): Analytics.EmailSignInStep = when (this) {
        Stage.EMAIL -> Analytics.EmailSignInStep.EMAIL
        Stage.CODE -> Analytics.EmailSignInStep.CODE
    }

    /** The account server; replaceable in tests. */
    internal var server: BradaniaAccountServer = BradaniaAccountServer()

    /** Language tag sent along with a code request. */
    internal var locale: () -> String = { Locale.getDefault().toLanguageTag() }

    internal var signedIn: suspend (Analytics.EmailSignInOrigin) -> Unit =
        { BillingStore.emailAccountSignedIn(it) }

    /** Called with the user id once a session ends — see [leave]. */
    internal var left: (userId: String) -> Unit =
        { BillingStore.emailAccountLeft(userId = it) }

    /** Keeps at most the first six digits of whatever was typed or pasted. */
    fun codeDigits(typed: String): String =
        buildString {
            for (c in typed) {
                val digit = c.digitToIntOrNull()
                // Any Unicode decimal digit is rewritten as its ASCII form, so the result passes
                // the '0'..'9' check in [verify]. For example, "12-34 56 7" becomes "123456".
                if (digit != null && length < 6) append(('0'.code + digit).toChar())
            }
        }

    /** A rough shape check of an email address. */
    internal fun looksLikeAnAddress(text: String): Boolean {
        val at = text.lastIndexOf('@')
        if (at <= 0 || text.indexOf('@') != at) return false
        if (text.any { it.isWhitespace() } || text.length > 254) return false
        val domain = text.substring(at + 1)
        return '.' in domain && !domain.startsWith('.') && !domain.endsWith('.')
    }

    internal fun resetForTests() {
        reset()
        busy = false
        accountBusy = false
        accountProblem = null
        // [reset] leaves the origin alone, so it is restored here.
        origin = Analytics.EmailSignInOrigin.PURCHASE
    }

    /** Logs a warning; never throws. */
    private fun log(message: String) {
        runCatching { Log.w(TAG, message) }
    }
}
