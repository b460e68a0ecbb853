package com.bradania.zotero.reading

/**
 * The n-gram signature of a run of scalars: a hash of every window of eight
 * consecutive scalars.
 */
internal class OverlaidSignature(val scalars: IntArray) {
    val count: Int get() = scalars.size
    val isEmpty: Boolean get() = scalars.isEmpty()

    /** FNV-1a hashes of each 8-scalar window; empty when there are fewer than eight scalars. */
    val grams: Set<Long> =
        if (scalars.size < 8) emptySet()
        else HashSet<Long>(scalars.size - 8 + 1).also { set ->
            for (start in 0..scalars.size - 8) {
                // The hash resets for every window, so each hash covers exactly eight scalars. Ten
                // scalars give three windows.
                var hash = -0x340d631b7bdddcdbL // FNV offset basis
                for (offset in 0 until 8) {
                    // Each scalar is xored in as a whole Long rather than byte by byte, and the
                    // multiply wraps modulo 2^64.
                    hash = (hash xor scalars[start + offset].toLong()) * 0x100000001b3L
                }
                set.add(hash)
            }
        }
}
