/*
 * speak takes a token that onFinish reports back; release does nothing by default.
 */
package com.bradania.zotero.reading

/**
 * 朗读语音输出端。
 */
interface ReadAloudVoice {
    /** 话语结束时回调，带该话语的token及是否完整结束。 */
    var onFinish: ((token: Int, completed: Boolean) -> Unit)?
    fun speak(text: String, language: String?, rate: Float, token: Int)
    fun stop()
    fun release() {}
}
