package com.bradania.zotero.reader

/** Sets every listed annotation to the [role] color. */
class AnswerRepeatedMarkupRole(
    private val ids: List<String>,
    private val controller: ReaderController,
    private val role: Triple<Int, Int, Int>,
) {
    suspend operator fun invoke() {
        // Runs one id at a time; if a call throws, the remaining ids are skipped.
        ids.forEach { controller.annotations.setColor(it, role) }
    }
}
