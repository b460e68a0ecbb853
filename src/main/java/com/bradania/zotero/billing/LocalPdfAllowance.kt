package com.bradania.zotero.billing

import android.content.Context
import androidx.core.content.edit
import com.bradania.zotero.observability.Analytics
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The usage‑based local‑PDF allowance, the budgeted twin of [FirstPaperAllowance].
 *
 * While the trial is still available, PDFs brought onto this device (Open PDF /
 * Add PDF to Zotero) are budgeted in **usage**, not time: up to [PDFS]
 * *distinct* local PDFs, with re‑opens of an already spent PDF always allowed.
 * In any other state a free account meets the buy wall. Once unlocked,
 * everything is free.
 *
 * The spent set is **content identity**, not a path: a fingerprint stays stable
 * across a cache copy, re‑grant, or rename.
 *
 * The only impure part is the store: backed by SharedPreferences under [KEY].
 */
object LocalPdfAllowance {

    /** How many distinct local PDFs a free account may bring in. */
    const val PDFS = 1

    /** SharedPreferences file holding the spent fingerprints. */
    private const val PREFS = "purchase_allowance"

    /** Key for the joined spent fingerprint list. */
    const val KEY = "bradania.purchase.freeOpenedLocalPdfIDs"

    // ── The decision logic (pure) ───────────────────────────────────────────

    /** May this local PDF be opened for reading? */
    fun allows(id: String, state: Entitlements.State, alreadyOpened: List<String>): Boolean {
        // Only TrialAvailable draws on the budget. Every other state is refused here; an unlocked
        // account is let through earlier, in mayOpen, and never reaches this check.
        if (state != Entitlements.State.TrialAvailable) return false
        // A re-open of a spent fingerprint is checked before the size test, so it stays allowed
        // after the budget is full.
        if (id in alreadyOpened) return true
        // With PDFS = 1, an empty list admits a new id, while one stored id leaves no room for a
        // second distinct one.
        return alreadyOpened.size < PDFS
    }

    /** Is there room to open one more distinct local paper at [state]? */
    fun hasRoom(state: Entitlements.State, alreadyOpened: List<String>): Boolean =
        state == Entitlements.State.TrialAvailable && alreadyOpened.size < PDFS

    // ── The Context-binding (impure) time‑trial seam ────────────────────────

    /** May a zero trial draw on this content's value at this point in the trial? */
    fun contentDecides(state: Entitlements.State, pdfs: Int = PDFS): Boolean =
        pdfs == PDFS && state == Entitlements.State.TrialAvailable

    /** [contentDecides], reading the shared entitlements. */
    fun contentDecides(entitlements: Entitlements = BillingStore.entitlements, pdfs: Int = PDFS): Boolean =
        contentDecides(entitlements.state, pdfs)

    /** Live read of the would-be-open gate. */
    fun hasRoom(context: Context, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        hasRoom(entitlements.state, openedIds(context))

    /** Live read of the append-open gate. */
    fun allows(
        context: Context,
        id: String,
        entitlements: Entitlements = BillingStore.entitlements,
    ): Boolean = allows(id, entitlements.state, openedIds(context))

    // ── The store ───────────────────────────────────────────────────────────

    /** Fingerprints of local PDFs already opened within the state's allowance. */
    fun openedIds(context: Context): List<String> =
        FirstPaperAllowance.decode(prefs(context).getString(KEY, null))

    /** Record [id] as opened. A no-op when already recorded (idempotent by id). */
    fun noteOpened(context: Context, id: String) {
        val ids = openedIds(context)
        // Keeping duplicates out of the stored list lets its size count distinct PDFs for the
        // budget.
        if (id in ids) return
        // The list is encoded with FirstPaperAllowance's encode, and openedIds decodes it the same
        // way, so both allowances share one stored format.
        prefs(context).edit { putString(KEY, FirstPaperAllowance.encode(ids + id)) }
    }

    /** Wipe the spent set. */
    fun reset(context: Context) {
        // Removing the key leaves openedIds reading null, just as before anything was recorded.
        prefs(context).edit { remove(KEY) }
    }

    // ── Fingerprint (pure) ──────────────────────────────────────────────────

    /**
     * Content identity of the local file at [file]: the lowercase SHA-1 hex of
     * its bytes. SHA-1 is a content identity here, not a security boundary.
     */
    fun fingerprint(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // Reading in 64 KiB chunks keeps a large PDF from being held in memory all at once.
        file.inputStream().use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                // read returns -1 only at end of stream. Only the first read bytes are hashed,
                // since a short read leaves stale data behind them.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The 20 digest bytes become 40 lowercase hex characters.
        return digest.digest().hex()
    }

    /** Content identity of already-copied local PDF bytes. */
    fun fingerprint(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).hex()

    /**
     * %02x pads to two digits and formats a negative Byte as unsigned, so byte -1 becomes ff.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    // ── Side-effecting entry points ─────────────────────

    /** How a local PDF is being brought in, and the paywall gate it reports. */
    enum class Way(val gate: Analytics.PaywallGate) {
        OPEN(Analytics.PaywallGate.LOCAL_IMPORT),
        ADD(Analytics.PaywallGate.ADD_PDF),
    }

    /**
     * May a local PDF with [id] be opened? Binds the core [mayOpen] to the live
     * entitlements and the stored spent set; a spend is recorded via
     * [noteOpened], and [gate] is the wall tail.
     */
    fun mayOpen(
        context: Context,
        id: String?,
        gate: () -> Boolean,
    ): Boolean = mayOpen(
        e = BillingStore.entitlements,
        id = id,
        alreadyOpened = openedIds(context),
        spend = { noteOpened(context, it) },
        wall = gate,
    )

    /**
     * The injected core: every input named (no ambient read), so a unit test
     * needs no Context.
     * Unlocked passes (precedence-first) → a free account inside the budget
     * [spend]s the fingerprint and passes → otherwise walls via [wall].
     *
     * Without [id] (nothing to hash) a free‑account open is never silently
     * admitted: it walls.
     */
    fun mayOpen(
        e: Entitlements,
        id: String?,
        alreadyOpened: List<String>,
        spend: (String) -> Unit,
        wall: () -> Boolean,
    ): Boolean {
        // Unlock is checked first, so an unlocked account never spends a fingerprint and never
        // sees the wall.
        if (e.isUnlocked) return true
        // A null id skips spending and falls through to the wall.
        if (id != null && allows(id, e.state, alreadyOpened)) {
            // spend is also called for an already spent id. The Context overload's noteOpened
            // leaves the store unchanged in that case.
            spend(id)
            return true
        }
        // wall runs only when the open was not admitted above, and its result is the answer.
        return wall()
    }

    /**
     * May this local [file] be opened? An unlocked account passes without
     * hashing. Otherwise the file is fingerprinted so a cache copy doesn't
     * double-spend; [fingerprint] reads the file, so it runs on Dispatchers.IO.
     */
    suspend fun mayOpen(
        context: Context,
        file: File,
        gate: () -> Boolean,
    ): Boolean {
        // Checking before hashing means an unlocked account never reads the file.
        if (BillingStore.entitlements.isUnlocked) return true
        // A file that can't be read has no id, so a free account walls.
        val id = withContext(Dispatchers.IO) { runCatching { fingerprint(file) }.getOrNull() }
        // This overload reads the entitlements and the spent set again after hashing.
        return mayOpen(context, id, gate)
    }

    /**
     * Going through applicationContext gives every caller the same private prefs file, whatever
     * Context it passes.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
