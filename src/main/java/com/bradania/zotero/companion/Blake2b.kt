/*
 * Computes an unkeyed BLAKE2b digest in two phases: update buffers input into 128-byte blocks and
 * compresses a full block only once more bytes follow, then digest zero-pads the last block and
 * compresses it with the final flag. The chain state h starts from IV mixed with the parameter
 * word. counter holds the bytes hashed so far. digest changes h and counter, so each instance
 * yields one digest, and hash wraps the create, update and digest steps.
 */
package com.bradania.zotero.companion

/**
 * BLAKE2b (RFC 7693), unkeyed, with a digest of 1 to 64 bytes: the hash inside Argon2id.
 */
internal class Blake2b(private val length: Int) {
    private val h = IV.copyOf()
    private val block = ByteArray(BLOCK)
    private var filled = 0
    private var counter = 0L

    init {
        // The digest is read from h's eight 8-byte words, so 64 bytes is the most it can hold.
        require(length in 1..64)
        // Parameter block: digest length, no key, fanout 1, depth 1.
        h[0] = h[0] xor (0x01010000L or length.toLong())
    }

    /** Adds [input] to the hashed message. */
    fun update(input: ByteArray) {
        for (b in input) {
            // A full block is compressed only once more input arrives, because the last block
            // is compressed with the final flag.
            if (filled == BLOCK) {
                // counter counts bytes and must include this block before it is compressed. With
                // 200 input bytes, the first block is compressed at 128, and digest adds the
                // remaining 72 to reach 200.
                counter += BLOCK
                compress(last = false)
                filled = 0
            }
            block[filled++] = b
        }
    }

    /** The digest of everything added. */
    fun digest(): ByteArray {
        counter += filled
        // With empty input, filled is 0, so one all-zero block is still compressed, with a counter
        // of 0.
        block.fill(0, filled, BLOCK)
        compress(last = true)
        // Output is little-endian: byte 9 is bits 8 to 15 of h[1].
        return ByteArray(length) { (h[it / 8] ushr (8 * (it % 8))).toByte() }
    }

    private fun compress(last: Boolean) {
        // Each message word packs eight block bytes little-endian, with the lowest byte first.
        val m = LongArray(16) { word ->
            (0 until 8).fold(0L) { acc, i -> acc or ((block[word * 8 + i].toLong() and 0xff) shl (8 * i)) }
        }
        val v = h.copyOf(16)
        IV.copyInto(v, 8)
        v[12] = v[12] xor counter
        if (last) v[14] = v[14].inv()
        for (round in 0 until 12) {
            // SIGMA has 10 rows, so rounds 10 and 11 reuse rows 0 and 1.
            val s = SIGMA[round % 10]
            v.g(0, 4, 8, 12, m[s[0]], m[s[1]])
            v.g(1, 5, 9, 13, m[s[2]], m[s[3]])
            v.g(2, 6, 10, 14, m[s[4]], m[s[5]])
            v.g(3, 7, 11, 15, m[s[6]], m[s[7]])
            v.g(0, 5, 10, 15, m[s[8]], m[s[9]])
            v.g(1, 6, 11, 12, m[s[10]], m[s[11]])
            v.g(2, 7, 8, 13, m[s[12]], m[s[13]])
            v.g(3, 4, 9, 14, m[s[14]], m[s[15]])
        }
        // Both halves of v are folded back into h, so the next block chains from this one.
        for (i in 0 until 8) h[i] = h[i] xor v[i] xor v[i + 8]
    }

    private fun LongArray.g(a: Int, b: Int, c: Int, d: Int, x: Long, y: Long) {
        // Long addition wraps, which gives the modulo 2^64 sums this mixing step needs.
        this[a] = this[a] + this[b] + x
        this[d] = java.lang.Long.rotateRight(this[d] xor this[a], 32)
        this[c] = this[c] + this[d]
        this[b] = java.lang.Long.rotateRight(this[b] xor this[c], 24)
        this[a] = this[a] + this[b] + y
        this[d] = java.lang.Long.rotateRight(this[d] xor this[a], 16)
        this[c] = this[c] + this[d]
        this[b] = java.lang.Long.rotateRight(this[b] xor this[c], 63)
    }

    companion object {
        private const val BLOCK = 128

        private val IV = longArrayOf(
            0x6a09e667f3bcc908L, -0x4498517a7b3558c5L, 0x3c6ef372fe94f82bL, -0x5ab00ac5a0e2c90fL,
            0x510e527fade682d1L, -0x64fa9773d4c193e1L, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L,
        )

        private val SIGMA = arrayOf(
            intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15),
            intArrayOf(14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3),
            intArrayOf(11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4),
            intArrayOf(7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8),
            intArrayOf(9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13),
            intArrayOf(2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9),
            intArrayOf(12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11),
            intArrayOf(13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10),
            intArrayOf(6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5),
            intArrayOf(10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0),
        )

        /** The [length]-byte digest of [parts], one after another. */
        fun hash(length: Int, vararg parts: ByteArray): ByteArray =
            Blake2b(length).apply { parts.forEach(::update) }.digest()
    }
}
