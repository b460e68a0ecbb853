package com.bradania.zotero.billing

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray

/**
 * The first library paper is free to download while the trial is still on offer; fetching it
 * again stays free, a second one meets the paywall. [LocalPdfAllowance] budgets local PDFs the
 * same way and keeps its list in this format.
 */
object FirstPaperAllowance {
    /** How many distinct library papers may be fetched for free. */
    const val PAPERS = 1

    private const val PREFS = "purchase_allowance"
    const val KEY = "bradania.purchase.freeFetchedDocumentIDs"

    /** May [documentId] be fetched for free at [state], with [fetched] already spent? */
    fun allows(documentId: String, state: Entitlements.State, fetched: List<String>): Boolean =
        state == Entitlements.State.TrialAvailable && (documentId in fetched || fetched.size < PAPERS)

    /** [allows], reading the live entitlements and the stored list. */
    fun allows(context: Context, documentId: String, entitlements: Entitlements = BillingStore.entitlements): Boolean =
        allows(documentId, entitlements.state, fetchedDocumentIds(context))

    /** Records [documentId] as fetched on the allowance; a repeat changes nothing. */
    fun noteFetched(context: Context, documentId: String) {
        val ids = fetchedDocumentIds(context)
        if (documentId in ids) return
        prefs(context).edit { putString(KEY, encode(ids + documentId)) }
    }

    /** The papers fetched on the allowance. */
    fun fetchedDocumentIds(context: Context): List<String> = decode(prefs(context).getString(KEY, null))

    /** Forgets what was fetched on the allowance. */
    fun reset(context: Context) {
        prefs(context).edit { remove(KEY) }
    }

    /** The stored form of [ids]: a JSON array of strings. */
    fun encode(ids: List<String>): String = JSONArray(ids).toString()

    /** The ids in [text]; an empty list for null or text that is not such an array. */
    fun decode(text: String?): List<String> {
        val array = text?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optString(it).ifEmpty { null } }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
