/*
 * Derives a key of the requested length from a password and salt with the Argon2id memory-hard
 * construction, keeping all memory as one flat LongArray of 1024-byte blocks laid out lane by
 * lane. hash first digests the parameters and inputs into a 64-byte seed and expands it with
 * longHash into the first two blocks of every lane. It then fills the remaining blocks pass by
 * pass, slice by slice and lane by lane, compressing each new block from its predecessor and a
 * pseudo-randomly chosen reference block. compress, permute and gb form the block mixing function,
 * and nextAddresses produces reference indices that do not depend on memory contents; the object
 * itself holds no mutable state, since the scratch arrays live inside each hash call.
 */
package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Argon2id (version 0x13) key derivation.
 */
internal object Argon2id {
  /**
   * Number of 64-bit words in one 1024-byte block.
   */
  private const val BLOCK_WORDS = 128
  /**
   * Slices per pass; all lanes finish a slice before any lane starts the next one.
   */
  private const val SYNC_POINTS = 4

  fun hash(
    password: ByteArray,
    salt: ByteArray,
    passes: Int,
    memoryKiB: Int,
    lanes: Int,
    length: Int,
    secret: ByteArray = ByteArray(0),
    associated: ByteArray = ByteArray(0),
  ): ByteArray {
    // The memory bound gives every segment at least two blocks, which matters because the first
    // two columns of each lane are seeded separately.
    require(passes >= 1 && lanes >= 1 && length >= 4 && memoryKiB >= lanes * 8)
    // Rounds memory down to a multiple of 4 * lanes; for example 1000 KiB with 3 lanes gives 996
    // blocks, a lane length of 332 and a segment length of 83.
    val blocks = (memoryKiB / (lanes * SYNC_POINTS)) * (lanes * SYNC_POINTS)
    val laneLength = blocks / lanes
    val segmentLength = laneLength / SYNC_POINTS
    val memory = LongArray(blocks * BLOCK_WORDS)

    val initial = Blake2b(64)
    // The parameter order and the trailing type 2 (the id variant) are fixed by the algorithm, so
    // changing either alters every output.
    listOf(lanes, length, memoryKiB, passes, 0x13, 2).forEach { initial.update(le32(it)) }
    // Each input is prefixed with its size, so the boundaries between fields stay unambiguous.
    listOf(password, salt, secret, associated).forEach {
      initial.update(le32(it.size))
      initial.update(it)
    }
    val h0 = initial.digest()
    for (lane in 0 until lanes) {
      for (column in 0 until 2) {
        // Columns 0 and 1 of each lane come from expanding h0 with the column and lane numbers
        // appended.
        val seed = h0 + le32(column) + le32(lane)
        val block = longHash(1024, seed)
        val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        val start = (lane * laneLength + column) * BLOCK_WORDS
        for (word in 0 until BLOCK_WORDS) memory[start + word] = bb.getLong(word * 8)
      }
    }

    // Scratch buffers are reused by every compression to avoid allocating per block; each compress
    // call overwrites r and z.
    val addressInput = LongArray(BLOCK_WORDS)
    val addressBlock = LongArray(BLOCK_WORDS)
    val zero = LongArray(BLOCK_WORDS)
    val r = LongArray(BLOCK_WORDS)
    val z = LongArray(BLOCK_WORDS)

    for (pass in 0 until passes) {
      // Slices sit outside lanes, so references into other lanes only ever reach segments that are
      // already complete.
      for (slice in 0 until SYNC_POINTS) for (lane in 0 until lanes) {
        // Data-independent addressing applies only to the first half of the first pass; after
        // that, the previous block's first word chooses the reference.
        val data = pass == 0 && slice < 2
        if (data) {
          addressInput.fill(0)
          addressInput[0] = pass.toLong()
          addressInput[1] = lane.toLong()
          addressInput[2] = slice.toLong()
          addressInput[3] = blocks.toLong()
          addressInput[4] = passes.toLong()
          addressInput[5] = 2
        }
        // The very first segment skips the two seeded columns, so its first address block is made
        // here, because index 2 never passes the modulo check below.
        val firstIndex = if (pass == 0 && slice == 0) 2 else 0
        if (data && firstIndex != 0) nextAddresses(addressInput, addressBlock, zero, r, z)
        for (index in firstIndex until segmentLength) {
          val column = slice * segmentLength + index
          val current = lane * laneLength + column
          // Column 0 wraps around to the lane's last block, which only happens from pass 1 on.
          val previous = if (column == 0) current + laneLength - 1 else current - 1
          if (data && index % BLOCK_WORDS == 0) nextAddresses(addressInput, addressBlock, zero, r, z)
          val pseudoRandom = if (data) addressBlock[index % BLOCK_WORDS] else memory[previous * BLOCK_WORDS]
          // The low half chooses the position and the high half chooses the lane.
          val j1 = pseudoRandom and 0xffffffffL
          val j2 = pseudoRandom ushr 32
          // The first slice of the first pass may only reference its own lane, because no other
          // lane has finished anything yet.
          val referenceLane = if (pass == 0 && slice == 0) lane else (j2 % lanes).toInt()
          val sameLane = referenceLane == lane
          // This is the size of the window of usable blocks: the same lane allows everything up to
          // the previous block, while other lanes exclude their in-progress segment, plus one more
          // block when index is 0.
          val referenceColumn =
            if (pass == 0 && sameLane) column - 1
            else if (pass == 0) slice * segmentLength - (if (index == 0) 1 else 0)
            else if (sameLane) laneLength - segmentLength + index - 1
            else laneLength - segmentLength - (if (index == 0) 1 else 0)
          // Biases the choice toward recent blocks: x = j1²/2^32, then xs = x·window/2^32, which
          // is always below the window; overflow in j1*j1 is harmless because ushr treats the bits
          // as unsigned.
          val xs = ((j1 * j1) ushr 32) * referenceColumn.toLong() ushr 32
          // The window starts at 0 in pass 0 and otherwise at the segment after this slice,
          // wrapping around; for example, slice 1 with segment 83 and lane 332 starts at 166.
          val start = if (pass == 0) 0L else ((((slice + 1) * segmentLength) % laneLength).toLong())
          // Counts back from the window's newest block, so a small xs picks a recent block.
          val referenceIndex =
            (start + referenceColumn.toLong() - 1 - xs) % laneLength
          // From pass 1 on, the result is XORed into the old block instead of replacing it.
          compress(
            memory,
            previous * BLOCK_WORDS,
            memory,
            (referenceLane * laneLength + referenceIndex.toInt()) * BLOCK_WORDS,
            memory,
            current * BLOCK_WORDS,
            pass > 0,
            r,
            z,
          )
        }
      }
    }

    // The XOR of every lane's last block becomes the final 1024-byte input to longHash.
    val final = LongArray(BLOCK_WORDS)
    for (lane in 0 until lanes) {
      val start = (lane * laneLength + laneLength - 1) * BLOCK_WORDS
      for (word in 0 until BLOCK_WORDS) final[word] = final[word] xor memory[start + word]
    }
    val finalBytes = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
    for (word in final) finalBytes.putLong(word)
    return longHash(length, finalBytes.array())
  }

  private fun nextAddresses(
    input: LongArray,
    output: LongArray,
    zero: LongArray,
    r: LongArray,
    z: LongArray,
  ) {
    // The counter in word 6 makes each address block within a segment distinct.
    input[6]++
    compress(zero, 0, input, 0, output, 0, false, r, z)
    // Reading and writing output in the same call works because compress copies its inputs into r
    // before it writes the target.
    compress(zero, 0, output, 0, output, 0, false, r, z)
  }

  private fun compress(
    x: LongArray,
    xStart: Int,
    y: LongArray,
    yStart: Int,
    target: LongArray,
    targetStart: Int,
    xorWithTarget: Boolean,
    r: LongArray,
    z: LongArray,
  ) {
    // r holds X xor Y and is kept for the final feed-forward, while z is the copy that gets
    // permuted.
    for (i in 0 until BLOCK_WORDS) { r[i] = x[xStart + i] xor y[yStart + i]; z[i] = r[i] }
    // Row rounds: each 16-word slice forms one row of eight 16-byte registers.
    for (i in intArrayOf(0, 16, 32, 48, 64, 80, 96, 112)) z.permute(
      i,
      i + 1,
      i + 2,
      i + 3,
      i + 4,
      i + 5,
      i + 6,
      i + 7,
      i + 8,
      i + 9,
      i + 10,
      i + 11,
      i + 12,
      i + 13,
      i + 14,
      i + 15,
    )
    // Column rounds: words 2i and 2i+1 of every row together form column i.
    for (i in 0 until 8) {
      val b = i * 2
      z.permute(b, b + 1, b + 16, b + 17, b + 32, b + 33, b + 48, b + 49, b + 64, b + 65, b + 80, b + 81, b + 96, b + 97, b + 112, b + 113)
    }
    if (xorWithTarget) for (i in 0 until BLOCK_WORDS) target[targetStart + i] = target[targetStart + i] xor z[i] xor r[i]
    else for (i in 0 until BLOCK_WORDS) target[targetStart + i] = z[i] xor r[i]
  }

  private fun LongArray.permute(
    v0: Int,
    v1: Int,
    v2: Int,
    v3: Int,
    v4: Int,
    v5: Int,
    v6: Int,
    v7: Int,
    v8: Int,
    v9: Int,
    v10: Int,
    v11: Int,
    v12: Int,
    v13: Int,
    v14: Int,
    v15: Int,
  ) {
    gb(v0, v4, v8, v12)
    gb(v1, v5, v9, v13)
    gb(v2, v6, v10, v14)
    gb(v3, v7, v11, v15)
    gb(v0, v5, v10, v15)
    gb(v1, v6, v11, v12)
    gb(v2, v7, v8, v13)
    gb(v3, v4, v9, v14)
  }

  private fun LongArray.gb(a: Int, b: Int, c: Int, d: Int) {
    // Adds twice the product of the low 32 bits on top of plain addition, modulo 2^64.
    this[a] = this[a] + this[b] + 2L * (this[a] and 0xffffffffL) * ((this[b] and 0xffffffffL))
    this[d] = java.lang.Long.rotateRight(this[d] xor this[a], 32)
    this[c] = this[c] + this[d] + 2L * (this[c] and 0xffffffffL) * ((this[d] and 0xffffffffL))
    this[b] = java.lang.Long.rotateRight(this[b] xor this[c], 24)
    this[a] = this[a] + this[b] + 2L * (this[a] and 0xffffffffL) * ((this[b] and 0xffffffffL))
    this[d] = java.lang.Long.rotateRight(this[d] xor this[a], 16)
    this[c] = this[c] + this[d] + 2L * (this[c] and 0xffffffffL) * ((this[d] and 0xffffffffL))
    this[b] = java.lang.Long.rotateRight(this[b] xor this[c], 63)
  }

  /**
   * Outputs of up to 64 bytes take a single digest with the length prepended; longer outputs chain
   * 64-byte digests and keep the first 32 bytes of each.
   */
  private fun longHash(length: Int, input: ByteArray): ByteArray {
    if (length <= 64) return Blake2b.hash(length, le32(length), input)
    val out = ByteArray(length)
    var offset = 0
    var block = Blake2b.hash(64, le32(length), input)
    while (true) {
      val remaining = length - offset
      // For length 1024, thirty 32-byte chunks fill 960 bytes, and then the last 64-byte digest
      // supplies the remaining 64.
      if (remaining <= 64) {
        System.arraycopy(block, 0, out, offset, remaining)
        return out
      }
      System.arraycopy(block, 0, out, offset, 32)
      offset += 32
      val next = length - offset
      // The last digest is sized to exactly what remains, so all of its output gets copied.
      block = if (next > 64) Blake2b.hash(64, block) else Blake2b.hash(next, block)
    }
  }

  private fun le32(value: Int): ByteArray = DocumentProtection.le32(value)
}
