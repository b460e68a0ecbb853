/*
 * Captures rewrite arguments, including a possibly null Double, for later application to a byte
 * array.
 */
package com.bradania.zotero.ink

class RewriteReadingBucketAction(
    private val model: InkDocModel,
    private val longValue: Long,
    private val text: String,
    private val doubleValue: Double?,
    private val items: List<*>,
) : (ByteArray) -> ByteArray {
    /**
     * Delegates with the input bytes passed last.
     */
    override fun invoke(it: ByteArray) =
        InkDocModel.rewriteReadingBucketLambda(model, longValue, text, doubleValue, items, it)
}
