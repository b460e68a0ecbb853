package com.bradania.zotero.pdf.ocr

/** The ML Kit text-recognizer scripts, each with its script tag. */
enum class OcrScript(val tag: String) {
    /**
     * Tags are ISO 15924 four-letter script codes; Hani covers Han characters.
     */
    LATIN("Latn"),
    JAPANESE("Jpan"),
    CHINESE("Hani"),
}
