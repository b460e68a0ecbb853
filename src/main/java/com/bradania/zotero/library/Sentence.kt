package com.bradania.zotero.library

import android.content.Context

import androidx.annotation.StringRes

/**
 * A string resource with its format arguments ([args]), resolved to text only when shown.
 */
data class Sentence(@StringRes val res: Int, val args: List<Any> = emptyList()) {
    /**
     * Only with args does getString format the text, so a literal percent sign needs escaping only
     * then.
     */
    fun text(context: Context): String =
        if (args.isEmpty()) context.getString(res) else context.getString(res, *args.toTypedArray())
}
