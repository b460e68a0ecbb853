package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.SecureStore
import org.json.JSONObject

/**
 * Bradania account. Absent means the user is not signed in.
 *
 * The session is stored sealed (by default through [SecureStore]) in its own
 * shared preferences file.
 */
object BradaniaAccount {
    /** One signed-in identity. */
    class Session(val userId: String, val token: String, val email: String)

    private var seal: (String) -> String = SecureStore::encrypt
    private var open: (String) -> String = SecureStore::decrypt
    private var prefs: SharedPreferences? = null
    private val sessionState = singletonStateOf<Session?>(null)

    /** Null means "not signed in". */
    val session: Session? get() = sessionState.value
    val userId: String? get() = session?.userId

    fun init(
        context: Context,
        seal: (String) -> String = SecureStore::encrypt,
        open: (String) -> String = SecureStore::decrypt,
    ) {
        // adopt later seals with this pair, so seal and open must be inverses.
        this.seal = seal
        this.open = open
        val store = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = store
        sessionState.value = store.getString(KEY_SESSION, null)
            ?.let { sealed -> open(sealed)?.let(::decode) }
    }

    /** Replaces the session. The old token is overwritten, never kept around. */
    fun adopt(next: Session) {
        // Sealing runs first, so if it throws, neither the stored value nor the in-memory session
        // changes.
        val sealed = seal(encode(next))
        // Before init, prefs is null and only memory changes, so the session is lost on restart.
        // commit = true writes synchronously before the state updates.
        prefs?.edit(commit = true) { putString(KEY_SESSION, sealed) }
        sessionState.value = next
    }

    /** Forgets the session. Does not revoke the token server-side. */
    fun clear() {
        prefs?.edit(commit = true) { remove(KEY_SESSION) }
        sessionState.value = null
    }

    private fun encode(session: Session): String = JSONObject()
        .put("userId", session.userId)
        .put("token", session.token)
        .put("email", session.email)
        .toString()

    private fun decode(text: String): Session? {
        // Unparseable text reads as signed out instead of failing init.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val userId = json.optString("userId")
        val token = json.optString("token")
        // optString returns an empty string for a missing key, so a record lacking userId or token
        // reads as signed out. A missing email becomes empty.
        if (userId.isEmpty() || token.isEmpty()) return null
        return Session(userId, token, json.optString("email"))
    }

    const val PREFS = "account.bradania"
    private const val KEY_SESSION = "session"
}
