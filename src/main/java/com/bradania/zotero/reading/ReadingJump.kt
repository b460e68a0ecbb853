/*
 * Adapts the navigator's jump into a two-argument function value, passing page and offset through
 * unchanged.
 */
package com.bradania.zotero.reading

/** Forwards to [ReadingNavigator.jump]. */
internal class ReadingJump(private val navigator: ReadingNavigator) : (Int, Int) -> Unit {
    override fun invoke(page: Int, offset: Int) = navigator.jump(page, offset)
}
