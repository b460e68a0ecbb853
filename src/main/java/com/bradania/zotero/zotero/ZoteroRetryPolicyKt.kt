@file:JvmName("ZoteroRetryPolicyKt")

package com.bradania.zotero.zotero

import java.io.IOException

/**
 * OkHttp delivers a cancelled call as an IOException with message "Canceled"; letting it
 * into a retry path would turn "nobody is asking anymore" into a repeated request.
 */
internal fun IOException.isOkHttpCancel(): Boolean = message == "Canceled"
