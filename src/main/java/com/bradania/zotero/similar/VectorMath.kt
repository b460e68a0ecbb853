/*
 * Embedding vector helpers: mean pooling of token hidden states, in-place L2 normalization, dot
 * product and little-endian byte serialization.
 */
package com.bradania.zotero.similar

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.sqrt

object VectorMath {
    // Averages the hidden states of the tokens whose attention mask is set.
    fun meanPool(hidden: FloatArray, mask: LongArray, dimensions: Int): FloatArray {
        val pooled = FloatArray(dimensions)
        var tokens = 0
        // Hidden is read as token-major rows, so token t starts at t * dimensions. If every token
        // is masked out, the zero vector is returned.
        for (t in mask.indices) {
            if (mask[t] == 0L) continue
            tokens++
            val base = t * dimensions
            for (d in 0 until dimensions) pooled[d] += hidden[base + d]
        }
        if (tokens > 0) for (d in 0 until dimensions) pooled[d] /= tokens.toFloat()
        return pooled
    }

    fun normalize(v: FloatArray): FloatArray {
        var sum = 0.0
        for (x in v) sum += (x * x).toDouble()
        val norm = sqrt(sum).toFloat()
        // Works in place and returns the same array. A zero vector stays unchanged, and the dot
        // product of two normalized vectors is their cosine.
        if (norm > 0f) for (i in v.indices) v[i] /= norm
        return v
    }

    fun dot(a: FloatArray, b: FloatArray): Float {
        var sum = 0f
        // Trailing elements of the longer array are ignored.
        val n = min(a.size, b.size)
        for (i in 0 until n) sum += a[i] * b[i]
        return sum
    }

    // Serializes floats as little-endian 4-byte values.
    fun toBytes(v: FloatArray): ByteArray {
        val buffer = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.asFloatBuffer().put(v)
        return buffer.array()
    }

    fun fromBytes(bytes: ByteArray): FloatArray {
        // Bytes beyond a multiple of 4 are dropped, so 10 bytes yield 2 floats.
        val v = FloatArray(bytes.size / 4)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(v)
        return v
    }
}
