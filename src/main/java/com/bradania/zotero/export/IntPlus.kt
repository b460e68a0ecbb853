package com.bradania.zotero.export

// Integer addition as a named (Int, Int) -> Int function value.
internal object IntPlus : (Int, Int) -> Int {
    /**
     * Overflow wraps as Kotlin Int addition does: Int.MAX_VALUE + 1 gives Int.MIN_VALUE.
     */
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
