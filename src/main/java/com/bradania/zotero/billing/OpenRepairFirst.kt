package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Analytics.FailureReason
import com.bradania.zotero.observability.Analytics.PaywallGate
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.singletonStateOf

/**
 * Remembers a library document that failed to open and, at a paywall gate, asks for that document to
 * be opened again instead of going on with the purchase.
 */
object OpenRepairFirst {

    enum class Cause(val wire: String) {
        NOT_FOUND("not_found"),

        /**
         * Shares the failure reason's wire string, so the reported reason matches this cause.
         */
        NOT_CONFIGURED(FailureReason.NOT_CONFIGURED.wire);

        companion object {
            fun of(reason: String?): Cause? = entries.firstOrNull { it.wire == reason }
        }
    }

    data class Pending(val documentId: String, val cause: Cause)

    data class Facts(
        val trialAvailable: Boolean,
        val hasLibraryAccount: Boolean = true,
        val ownPapersOpened: Int,
        val pendingDocumentId: String?,
        val pendingIsInLibrary: Boolean,
    )

    /** Pure.
     *
     * The library only leads on one of [gates], before any own paper was opened, with a trial still
     * available and a pending document the library holds. An edition without a library account has no
     * library to lead with. */
    object Rule {
        val gates: Set<PaywallGate> = setOf(PaywallGate.DOWNLOAD, PaywallGate.SYNC, PaywallGate.SECOND_PAPER)

        fun repairsInstead(gate: PaywallGate, facts: Facts): Boolean = facts.hasLibraryAccount
            && facts.trialAvailable
            && facts.ownPapersOpened == 0
            && gate in gates
            && facts.pendingDocumentId != null
            && facts.pendingIsInLibrary
    }

    /** Observable state behind [openRequested], read by whatever consumes [takeOpenRequest]. */
    private val openRequestedState = singletonStateOf<OpenRequest?>(null)

    data class OpenRequest(val documentId: String, val serial: Long)

    var openRequested: OpenRequest?
        get() = openRequestedState.value
        private set(value) {
            openRequestedState.value = value
        }

    @Volatile private var store: SharedPreferences? = null
    private var serial = 0L

    /** Whether the library holds a document; null when nothing answers that. */
    @Volatile
    var libraryHas: ((String) -> Boolean)? = null

    fun init(context: Context) = useStore(
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
    )

    /** Switches to [prefs] and unwinds whatever a previous store left standing: the open request and
     * the repair flag. */
    internal fun useStore(prefs: SharedPreferences) {
        store = prefs
        openRequested = null
        repairing = false
    }

    val pending: Pending?
        get() {
            val prefs = store ?: return null
            // A stored empty id counts as no pending document, the same as a missing key.
            val id = prefs.getString(KEY_PENDING_DOCUMENT, null).orEmpty().ifEmpty { return null }
            // A stored cause that no longer matches any wire value falls back to NOT_FOUND, so the
            // document is still offered.
            val cause = Cause.of(prefs.getString(KEY_PENDING_CAUSE, null)) ?: Cause.NOT_FOUND
            return Pending(id, cause)
        }

    /** Called where the failure is reported. Only reasons that match a [Cause] are kept. */
    fun noteOpenFailed(documentId: String, reason: String) {
        // Unmatched reasons return without writing, so an earlier pending failure stays in place.
        val cause = Cause.of(reason) ?: return
        val prefs = store ?: return
        // Each new failure overwrites the previous one; only the latest document is kept.
        prefs.edit {
            putString(KEY_PENDING_DOCUMENT, documentId)
            putString(KEY_PENDING_CAUSE, cause.wire)
        }
    }

    /** Retires the pending failure once an own paper was opened. */
    fun noteOwnPaperOpened() {
        val prefs = store ?: return
        // Skips the write when nothing is stored.
        if (
            prefs.contains(KEY_PENDING_DOCUMENT) || prefs.contains(KEY_PENDING_CAUSE)
        ) prefs.edit {
            remove(KEY_PENDING_DOCUMENT)
            remove(KEY_PENDING_CAUSE)
        }
    }

    /** Hands out the requested document once and clears the request. */
    @Synchronized
    fun takeOpenRequest(): String? {
        // Reading and clearing under the same lock as requestOpen means a new request cannot slip
        // in between and be cleared unseen.
        val id = openRequested?.documentId
        openRequested = null
        return id
    }

    /** `synchronized` so that each request gets its own serial - same lock as [takeOpenRequest]. */
    @Synchronized
    private fun requestOpen(documentId: String) {
        // The serial makes a second request for the same document unequal to the first, so
        // observers still see a change.
        openRequested = OpenRequest(documentId, ++serial)
    }

    /** Memory, not disk. */
    @Volatile
    var repairing: Boolean = false
        private set

    fun beginRepair() {
        repairing = true
    }

    fun endRepair() {
        repairing = false
    }

    fun facts(
        trialAvailable: Boolean,
        ownPapersOpened: Int = FirstStepsChecklist.progress.papers.size,
    ): Facts {
        // Read once, so the id and the library lookup come from the same snapshot; with no
        // libraryHas set, the document counts as not in the library.
        val pending = pending
        return Facts(
            trialAvailable = trialAvailable,
            hasLibraryAccount = BradaniaEdition.current.hasLibraryAccount,
            ownPapersOpened = ownPapersOpened,
            pendingDocumentId = pending?.documentId,
            pendingIsInLibrary = pending?.documentId?.let { libraryHas?.invoke(it) } ?: false,
        )
    }

    /**
     * Records [gate], offers the paper, and answers whether the purchase should stop where it is.
     * Refuses while a repair is running.
     */
    fun repairsInstead(gate: PaywallGate, trialAvailable: Boolean, ownPapersOpened: Int = FirstStepsChecklist.progress.papers.size): Boolean {
        // Checked first, so a running repair produces neither an analytics event nor an open
        // request.
        if (repairing) return false
        val held = pending ?: return false
        if (!Rule.repairsInstead(gate, facts(trialAvailable, ownPapersOpened))) return false
        // The gate is only recorded when the repair is actually offered.
        Analytics.purchaseRepairFirst(gate, held.cause)
        requestOpen(held.documentId)
        return true
    }

    /**
     * These names are persisted; renaming them loses any stored pending failure.
     */
    const val PREFS = "open-repair"
    const val KEY_PENDING_DOCUMENT = "bradania.openRepair.pendingDocument"
    const val KEY_PENDING_CAUSE = "bradania.openRepair.pendingCause"
}
