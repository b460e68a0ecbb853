package com.bradania.zotero.reading

object ReadingInkShown {

    /** Positive token for one bucket's secondary side: FNV-1a 64 over
     *  `blockID US '2'`, masked to the non-negative `Long` range. */
    fun secondaryBucket(blockID: String): Long =
        ("$blockID\u001f2").fnv1a()

    private fun String.fnv1a(): Long {
        var hash = -0x340d631b7bdddcdbL // 14695981039346656037
        for (byte in toByteArray()) {
            // Bytes are masked to 0..255 so UTF-8 bytes count as unsigned. The multiply wraps
            // modulo 2^64.
            hash = (hash xor (byte.toLong() and 0xFF)) * 0x100000001b3L
        }
        return hash and Long.MAX_VALUE
    }
}
