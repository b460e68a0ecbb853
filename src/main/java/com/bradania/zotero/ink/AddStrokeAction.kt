/*
 * Captures stroke arguments so the stroke can later be applied as a bytes-to-bytes function.
 */
package com.bradania.zotero.ink

class AddStrokeAction(
    private val model: InkDocModel,
    private val intValue: Int,
    private val text: String,
    private val items: List<*>,
    private val secondText: String,
    private val doubleValue: Double,
) : (ByteArray) -> ByteArray {
    /**
     * Forwards the captured values and the input bytes.
     */
    override fun invoke(it: ByteArray) =
        InkDocModel.addStrokeLambda(model, intValue, text, items, secondText, doubleValue, it)
}
