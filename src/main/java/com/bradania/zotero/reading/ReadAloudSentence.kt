package com.bradania.zotero.reading

/**
 * 从同一组连续阅读块中切出的一个朗读句。
 *
 * spoken已去掉引注，span则指向各源块原文中的字符区间，供高亮使用。
 */
data class ReadAloudSentence(
    /** 在全部朗读句中的序号。 */
    val index: Int,
    /** 送入语音的文本，已去掉引注并压缩空白。 */
    val spoken: String,
    /** 按文档顺序、各源块文本内的字符区间。 */
    val spans: List<ReadAloudSpan>,
    /** 段落序号；合并的连续块共享一个号。 */
    val paragraph: Int,
    /** 该句的语言代码；null表示回退到整页主语言。 */
    val language: String? = null,
) {
    /** 首个span的块ID；没有span时为空串。 */
    val firstBlockId: String get() = spans.firstOrNull()?.blockId.orEmpty()
}
