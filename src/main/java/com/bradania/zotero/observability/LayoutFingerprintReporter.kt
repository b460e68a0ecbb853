package com.bradania.zotero.observability

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.DocumentStructureAudit
import com.bradania.zotero.reading.LayoutFingerprint
import com.bradania.zotero.reading.LayoutFingerprintFacts
import com.bradania.zotero.reading.ReadingLayoutIssueReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Derives the [LayoutFingerprint] of each reading-mode open, caches it per file and sends it when
 * sharing is on. Papers are persisted only by [ReadingLayoutIssueReport.opaqueId].
 */
object LayoutFingerprintReporter {

    /** The last recorded fingerprint, keyed by the paper's opaque id. */
    data class Last(val paper: String, val fingerprint: LayoutFingerprint) {
        fun json(): String = JSONObject().put("paper", paper).put("fingerprint", fingerprint.jsonObject()).toString()

        companion object {
            fun parse(text: String?): Last? {
                text ?: return null
                // Malformed JSON or a fingerprint that does not parse yields null instead of
                // throwing.
                return runCatching {
                    val o = JSONObject(text)
                    LayoutFingerprint.fromJson(o.getJSONObject("fingerprint").toString())
                        ?.let { Last(o.getString("paper"), it) }
                }.getOrNull()
            }
        }
    }

    const val OPT_IN_KEY = "reading.layoutFingerprint.optIn"
    const val LEDGER_KEY = "reading.layoutFingerprint.sent"
    const val LAST_KEY = "reading.layoutFingerprint.last"

    private const val PREFS = "layout_fingerprint"

    /** Key-value store behind the reporter; swappable via [useStore]. */
    interface Storage {
        fun string(key: String): String?

        fun setString(
            key: String,
            value: String?,
        )

        fun flag(key: String): Boolean

        fun setFlag(
            key: String,
            value: Boolean,
        )
    }

    @Volatile private var storage: Storage? = null

    /** File id → fingerprint for this session (bounded, in-memory). */
    private val byFileId = Recent<LayoutFingerprint>()

    /** Facts memoized per file id. In-memory only, bounded, never persisted. */
    private val recent = Recent<LayoutFingerprint.Facts>()

    internal fun getStorage(): Storage? = storage

    fun init(context: Context) {
        // Keeps an existing store, including one set through useStore.
        if (storage != null) return
        storage =
            PrefsStorage(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
            )
    }

    internal fun useStore(replacement: Storage?) {
        storage = replacement
        // Both caches are cleared so entries built against the previous store do not carry over.
        byFileId.clear()
        recent.clear()
    }

    /** Off by default. */
    var sharingEnabled: Boolean
        get() = storage?.flag(OPT_IN_KEY) ?: false
        set(value) {
            storage?.setFlag(OPT_IN_KEY, value)
        }

    /**
     * Derive the fingerprint for the layout the reader is about to render and cache it. The AST
     * parse and the structure audit run on the default dispatcher; the caller supplies the
     * reading-mode envelope string.
     */
    suspend fun readingModeOpened(
        doc: OpenPdfDocument,
        fileId: String,
        envelope: String,
    ) {
        val ast =
            withContext(Dispatchers.Default) {
                // Null when the envelope is not JSON or has no "ast" string; the fingerprint is
                // still built.
                runCatching { JSONObject(JSONObject(envelope).getString("ast")) }.getOrNull()
            }
        val facts = factsOf(doc, fileId)
        val fp =
            withContext(Dispatchers.Default) {
                // A failing audit yields a null report instead of aborting the open.
                val report = runCatching { DocumentStructureAudit.readingReport(envelope, facts.pageHeights) }.getOrNull()
                LayoutFingerprint.make(
                    facts = facts,
                    ast = ast,
                    anomalies = LayoutFingerprint.anomalies(report),
                    appVersion = "1.0.5",
                )
            }
        noteReadingModeOpened(fileId, fp)
    }

    private suspend fun factsOf(
        doc: OpenPdfDocument,
        fileId: String,
    ): LayoutFingerprint.Facts =
        recent.get(fileId) ?: LayoutFingerprintFacts.read(doc).also { recent.set(fileId, it) }

    /**
     * Caches the fingerprint, stores it as the last entry and sends it when sharing is on and it
     * is not yet recorded.
     */
    fun noteReadingModeOpened(
        fileId: String,
        fingerprint: LayoutFingerprint,
    ) {
        val paper = ReadingLayoutIssueReport.opaqueId(fileId)
        // Cached even without storage, so fingerprint(fileId) works before init.
        byFileId.set(fileId, fingerprint)
        val s = storage ?: return
        // Stored before the send check, so turning sharing on later can still send this
        // fingerprint via sharingTurnedOn.
        s.setString(LAST_KEY, Last(paper, fingerprint).json())
        sendIfDue(paper, fingerprint, s)
    }

    /** This session's fingerprint for [fileId], or null if reading mode never opened that file. */
    fun fingerprint(fileId: String): LayoutFingerprint? = byFileId.get(fileId)

    /** The last stored entry, or null before the first reading-mode open. */
    fun last(): Last? = Last.parse(storage?.string(LAST_KEY))

    /** JSON of the last stored fingerprint, or null if there is none. */
    fun previewJson(): String? = last()?.fingerprint?.json()

    fun setSharing(on: Boolean) {
        sharingEnabled = on
        if (on) sharingTurnedOn()
    }

    /** Sends the last stored fingerprint if it is still due. */
    internal fun sharingTurnedOn() {
        val s = storage ?: return
        // Nothing to send before the first reading-mode open or when the stored entry does not
        // parse.
        val l = last() ?: return
        sendIfDue(l.paper, l.fingerprint, s)
    }

    private fun isDue(
        paper: String,
        fp: LayoutFingerprint,
        switchOn: Boolean,
        ledger: LayoutFingerprintLedger,
    ): Boolean = switchOn && ledger.isNew(paper, fp.digest)

    private fun ledger(): LayoutFingerprintLedger =
        LayoutFingerprintLedger.parse(storage?.string(LEDGER_KEY))

    /** Send when the digest is not yet recorded for this paper, then record it. */
    private fun sendIfDue(
        paper: String,
        fp: LayoutFingerprint,
        s: Storage,
    ) {
        // Serialize the read-then-record so concurrent callers cannot send the same digest twice.
        synchronized(this) {
            val ledger = ledger()
            // Sends nothing while sharing is off or this paper already has this digest in the
            // ledger.
            if (!isDue(paper, fp, s.flag(OPT_IN_KEY), ledger)) return
            Analytics.layoutFingerprint(fp)
            // Recorded only after the send call, so if Analytics throws, the digest stays
            // unrecorded and counts as due next time.
            s.setString(LEDGER_KEY, ledger.recording(paper, fp.digest).json())
        }
    }

    /**
     * Bounded map that keeps the most recently set entries. Only set refreshes a key's position;
     * get does not. With CAPACITY 4, setting a fifth distinct key evicts the one set longest ago.
     */
    private class Recent<V> {
        private val byKey = LinkedHashMap<String, V>()

        @Synchronized fun get(key: String): V? = byKey[key]

        @Synchronized fun set(
            key: String,
            value: V,
        ) {
            // Removing first moves an existing key to the end of insertion order, so a re-set key
            // is evicted last.
            byKey.remove(key)
            byKey[key] = value
            while (byKey.size > CAPACITY) {
                // The first key in insertion order is the one set longest ago.
                byKey.remove(byKey.keys.first())
            }
        }

        @Synchronized fun clear() = byKey.clear()

        companion object {
            const val CAPACITY = 4
        }
    }

    private class PrefsStorage(private val prefs: SharedPreferences) : Storage {
        override fun string(key: String): String? = prefs.getString(key, null)

        override fun setString(
            key: String,
            value: String?,
        ) {
            val editor = prefs.edit()
            // A null value deletes the key, so string() then returns null.
            if (value == null) editor.remove(key) else editor.putString(key, value)
            // apply() updates the in-memory prefs immediately and writes to disk asynchronously.
            editor.apply()
        }

        override fun flag(key: String): Boolean = prefs.getBoolean(key, false)

        override fun setFlag(
            key: String,
            value: Boolean,
        ) {
            val editor = prefs.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }
    }
}
