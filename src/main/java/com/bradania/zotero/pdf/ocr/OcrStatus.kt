package com.bradania.zotero.pdf.ocr

// State the OCR layer is in for a particular file.
sealed interface OcrStatus {
    // Not known yet.
    data object Unknown : OcrStatus

    // This file will not be OCR'd.
    data object NotNeeded : OcrStatus

    // Layer is present.
    data object Ready : OcrStatus

    // OCR is in progress for this file.
    data class Recognizing(val done: Int, val total: Int) : OcrStatus

    // OCR was attempted and did not produce a layer.
    data object Failed : OcrStatus
}
