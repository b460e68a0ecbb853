/*
 * Returns a bound reference to the given controller's requirePaidEdit member.
 */
package com.bradania.zotero.reader

@Suppress("FunctionName")
internal fun RequirePaidEditFunction(receiver: ReaderController) = receiver::requirePaidEdit
