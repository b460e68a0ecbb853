package com.bradania.zotero.ai

/**
 * Las 5 secciones de la ficha por paper, con su clave y su letra (Q/M/D/F/L).
 * Los nombres localizados no viven aquí: los aporta [PaperCardLabels].
 */
enum class PaperCardField(val key: String, val letter: String) {
    /**
     * Declaration order sets the section order in cards and the column order in tables.
     */
    QUESTION("question", "Q"),
    METHOD("method", "M"),
    DATA("data", "D"),
    FINDINGS("findings", "F"),
    LIMITATIONS("limitations", "L"),
}
