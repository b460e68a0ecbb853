package com.bradania.zotero.billing

import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Paying on a computer: the checkout address and the QR code that carries it.
 */
object ComputerPayment {

    /** The checkout page opened on the computer. */
    const val URL = "https://shop.example/zh-hans/checkout/?edition=zotero&from=android"

    /** Size of the QR code on screen, in dp. */
    const val QR_DP = 220

    /**
     * Offered only on the mainland, when the app was not installed by Play
     * and web purchase is enabled.
     */
    fun offered(mainland: Boolean, installer: String?, webPurchase: Boolean): Boolean =
        mainland && !PlayAvailability.installedByPlay(installer) && webPurchase

    /**
     * The QR modules for [text] at error correction level M, UTF-8 encoded,
     * without a quiet zone; `null` if encoding fails.
     */
    fun modules(text: String): BitMatrix? = runCatching {
        // Encoder.encode adds no quiet zone, so the matrix is exactly one cell per module and any
        // margin is left to the drawing side.
        val code = Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        BitMatrix(code.width, code.height).also { out ->
            for (y in 0 until code.height) {
                for (x in 0 until code.width) {
                    // A dark module is stored as the byte 1; every other value stays unset in the
                    // BitMatrix.
                    if (code.get(x, y).toInt() == 1) out.set(x, y)
                }
            }
        }
    }.getOrNull()
}
