/*
 * Content type function that ignores its argument and always returns null.
 */
package com.bradania.zotero.ai

private object NoteOrganizeNullContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
