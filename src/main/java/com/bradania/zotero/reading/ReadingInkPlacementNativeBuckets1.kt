/*
 * Adds its two Int arguments, e.g. (2, 3) gives 5; overflow wraps.
 */
package com.bradania.zotero.reading

internal object ReadingInkPlacementNativeBuckets1 : (Int, Int) -> Int {
    override fun invoke(first: Int, second: Int): Int = first + second
}
