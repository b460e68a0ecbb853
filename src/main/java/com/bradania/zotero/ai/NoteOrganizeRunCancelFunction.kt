/*
 * Wraps NoteOrganizeRun.cancel as a bound zero-argument function; invoking it casts the receiver,
 * which throws for any other type.
 */
package com.bradania.zotero.ai

import kotlin.jvm.internal.FunctionReferenceImpl

private class NoteOrganizeRunCancelFunction(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, NoteOrganizeRun::class.java, "cancel", "cancel()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as NoteOrganizeRun).cancel()
    }
}
