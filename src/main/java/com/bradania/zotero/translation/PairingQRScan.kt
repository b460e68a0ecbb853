package com.bradania.zotero.translation

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Reads a pairing QR with Google's code scanner.
 */
object PairingQRScan {

    /** What a scan can yield beyond an offer, so the caller can explain itself. */
    sealed interface Outcome {
        /** A Bradania pairing code. */
        data class Found(val offer: PairingOffer) : Outcome

        /** User backed out. */
        data object Cancelled : Outcome

        /** The scanned code isn't a Bradania pairing code. */
        data object NotOurs : Outcome

        /** The scan failed or no scanner is available. */
        data object Unavailable : Outcome
    }

    /** Starts a scan and reports its outcome to [onOutcome]. */
    fun start(context: Context, onOutcome: (Outcome) -> Unit) {
        // Limiting the scanner to QR keeps it from returning other barcode formats.
        val scanner = GmsBarcodeScanning.getClient(
            context,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
        // A scan task ends in exactly one of success, cancellation or failure, so onOutcome runs
        // once.
        scanner.startScan()
            .addOnSuccessListener {
                // A code with no raw text and one that decode rejects both become NotOurs.
                onOutcome(it.rawValue?.let(PairingOffer::decode)?.let(Outcome::Found) ?: Outcome.NotOurs)
            }
            .addOnCanceledListener { onOutcome(Outcome.Cancelled) }
            .addOnFailureListener { onOutcome(Outcome.Unavailable) }
    }
}
