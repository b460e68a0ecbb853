@file:JvmName("AndroidPaperCardsKt")

package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.reading.ReadingAstCache
import java.io.File

/** The paid entitlement check for Paper Cards. */
fun paperCardGate(): Boolean = Paywall.requireFor(GatedAction.PAPER_CARDS)

/**
 * The Android-wired [PaperCardMaker]: the PDF structure, the on-device model, the keeper and the usage event.
 */
fun paperCardMaker(context: Context, surface: Analytics.Surface): PaperCardMaker {
    // Only the application context is captured, so the maker's stored lambdas never hold an
    // Activity.
    val app = context.applicationContext
    // The gate is a lambda, so the entitlement is checked on each call rather than once here.
    return PaperCardMaker(
        gate = { paperCardGate() },
        structure = paperCardStructure(app),
        generator = { AndroidOnDeviceAI.generator(app) },
        keeper = AndroidPaperCards.keeper(app),
        made = { Analytics.featureUsed(Analytics.Feature.PAPER_CARDS, Analytics.Via.MENU, surface) },
    )
}

/**
 * The cached document AST of a PDF from [ReadingAstCache], keyed by the PDF file name without `.pdf`.
 * The opened document is always closed afterwards.
 */
fun paperCardStructure(app: Context): suspend (File) -> ByteArray = { pdf ->
    val document = PdfiumEngine.open(pdf)
    try {
        // The key for "paper.pdf" is "paper"; removeSuffix is case-sensitive, so "paper.PDF" keeps
        // its suffix.
        ReadingAstCache.astJson(document, pdf.name.removeSuffix(".pdf"), pdf, app.cacheDir)
    } finally {
        // Runs even when astJson throws.
        document.close()
    }
}
