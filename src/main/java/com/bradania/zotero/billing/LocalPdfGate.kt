package com.bradania.zotero.billing

import android.content.Context
import java.io.File

/** The paper gate a Way maps to (projects back to the shared gates). */
val LocalPdfAllowance.Way.action: GatedAction
    get() = when (this) {
        // The when is exhaustive over Way, so a new Way needs its own branch here.
        // Paywall.requireFor then walls with the gate matching how the PDF arrived.
        LocalPdfAllowance.Way.OPEN -> GatedAction.OPEN_LOCAL_PDF
        LocalPdfAllowance.Way.ADD -> GatedAction.ADD_PDF_TO_ZOTERO
    }

/**
 * Supplies the tail at the call site: the shared [Paywall] wall, sharpened to
 * [way]'s gate.
 */
fun LocalPdfAllowance.mayOpen(
    context: Context,
    id: String?,
    way: LocalPdfAllowance.Way = LocalPdfAllowance.Way.OPEN,
): Boolean = mayOpen(context, id) { Paywall.requireFor(way.action) }

/** As [mayOpen], from a local [file] (fingerprinted; see the file overload). */
suspend fun LocalPdfAllowance.mayOpen(
    context: Context,
    file: File,
    way: LocalPdfAllowance.Way = LocalPdfAllowance.Way.OPEN,
): Boolean = mayOpen(context, file) { Paywall.requireFor(way.action) }

/**
 * May the picker be launched for [way]? Synchronous and content-free: while
 * the trial is available the picked bytes decide later; otherwise the shared
 * [Paywall] gate for [way] decides before a picker is opened.
 */
fun LocalPdfAllowance.mayPick(
    way: LocalPdfAllowance.Way,
): Boolean = contentDecides() || Paywall.requireFor(way.action)
