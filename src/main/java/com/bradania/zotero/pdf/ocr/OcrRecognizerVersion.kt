package com.bradania.zotero.pdf.ocr

/** Version stamp of the recognizer's output. */
object OcrRecognizerVersion {
    /**
     * Raise this whenever recognizer output for the same page would differ.
     */
    const val VERSION = 1
}
