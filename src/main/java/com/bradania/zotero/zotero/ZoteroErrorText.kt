package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.library.FileSyncFacts
import com.bradania.zotero.library.FileSyncNotices

/**
 * How a [ZoteroRefusal] reads in the interface.
 * [sentence] is the label alone; [describe] adds the file-sync notice and the
 * generic fallback for any throwable.
 */
object ZoteroErrorText {

    /**
     * The `when` covers every ZoteroRefusal with no else branch, so a new refusal does not compile
     * until it is given a label here.
     */
    private fun label(refusal: ZoteroRefusal): Int = when (refusal) {
        ZoteroRefusal.FORBIDDEN -> R.string.zotero_error_forbidden
        ZoteroRefusal.QUOTA -> R.string.zotero_error_quota
        ZoteroRefusal.AUTH -> R.string.zotero_error_auth
    }

    /** The bare sentence for a known refusal. */
    fun sentence(context: Context, refusal: ZoteroRefusal): String =
        context.getString(label(refusal))

    /**
     * A message for any throwable: a file-sync notice -> its sentence; a known
     * refusal -> its label; otherwise the exception's own message, or its class
     * name when it has none.
     */
    fun describe(context: Context, error: Throwable, userId: String? = null): String {
        // The file-sync notice is checked first, so it wins over a refusal label when an error is
        // both.
        fileSync(context, error, userId)?.let { return it }
        error.zoteroRefusal()?.let { return context.getString(label(it)) }
        return error.message ?: error.javaClass.simpleName
    }

    /** The file-sync notice for [error], if it is one, worded for the moment. */
    private fun fileSync(context: Context, error: Throwable, userId: String?): String? {
        if (!FileSyncNotices.concerns(error)) return null
        // With no userId given, the facts are read for the active account, or anonymous when there
        // is none.
        val facts = FileSyncFacts.of(context, userId ?: AccountStore.activeIdOrAnonymous)
        return FileSyncNotices.forError(error, facts)?.sentence?.text(context)
    }
}
