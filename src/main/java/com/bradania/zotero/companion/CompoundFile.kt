package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A reader for OLE compound files (\[MS-CFB\]). A directory locates streams
 * in sectors, a File Allocation Table chains those sectors together, and small
 * streams live inside one shared mini stream.
 *
 * Every size and index is untrusted: every chain walk is bounded and every
 * read is checked, so malformed input ends in [UnreadableDocumentException].
 */
internal class CompoundFile(private val bytes: ByteArray) {

    private val buffer: ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    private val sectorSize: Int
    private val miniSectorSize: Int
    private val miniCutoff: Long
    private val fat: IntArray
    private val miniFat: IntArray
    private val miniStream: ByteArray
    private val entries: Map<String, Entry>

    init {
        // Anything under 512 bytes cannot hold the header, and the 8-byte signature is checked
        // before any field is trusted.
        if (bytes.size < HEADER_SIZE || !SIGNATURE.indices.all { bytes[it] == SIGNATURE[it] }) {
            throw UnreadableDocumentException("not a compound file")
        }
        val sectorShift = readUint16(HEADER_SECTOR_SHIFT)
        val miniShift = readUint16(HEADER_MINI_SECTOR_SHIFT)
        // Sectors of 512 bytes up to 64 KiB; mini sectors are smaller than sectors.
        if (sectorShift !in 9..16 || miniShift !in 2..<sectorShift) {
            throw UnreadableDocumentException("sector sizes make no sense")
        }
        // A shift of 9 gives 512-byte sectors and 12 gives 4096; the mini shift is usually 6,
        // giving 64-byte mini sectors.
        sectorSize = 1 shl sectorShift
        miniSectorSize = 1 shl miniShift
        miniCutoff = readUint32(HEADER_MINI_CUTOFF)

        // The FAT's sectors are listed directly in the header; any more follow
        // in the DIFAT chain, each sector carrying a run of further numbers.
        fat = readFat(
            fatSectorCount = readInt32(HEADER_FAT_SECTOR_COUNT),
            firstDifatSector = readInt32(HEADER_FIRST_DIFAT_SECTOR),
            difatCount = readInt32(HEADER_DIFAT_COUNT),
        )
        // The directory is taken whole, sector by sector, as it has no size of its own.
        val directorySectors = chain(readInt32(HEADER_FIRST_DIR_SECTOR), fat)
        // A directory of 3 sectors of 512 bytes becomes 1536 bytes, room for 12 entries of 128.
        val directory = ByteArray(directorySectors.size * sectorSize)
        directorySectors.forEachIndexed { index, sector ->
            System.arraycopy(bytes, offset(sector), directory, index * sectorSize, sectorSize)
        }
        val all = readDirectory(directory)
        // The root must be directory entry 0; any other first entry makes the file unusable.
        val root = all.firstOrNull()?.takeIf { it.type == TYPE_ROOT }
            ?: throw UnreadableDocumentException("no root entry")
        // The mini stream and the mini FAT live in the root entry and in the
        // regular FAT respectively, so they can only be loaded once both exist.
        miniFat = chain(readInt32(HEADER_FIRST_MINI_SECTOR), fat).flatMap { sector ->
            IntArray(sectorSize / 4) { readInt32(offset(sector) + it * 4) }.asList()
        }.toIntArray()
        // The mini stream is the root entry's own data in regular sectors; a root size of 0 leaves
        // it empty, and every mini read then fails.
        miniStream = if (root.size > 0) read(root.start, root.size, fat, sectorSize, bytes) { offset(it) } else ByteArray(0)

        // Directory indices are discarded here on purpose: they are siblings
        // linked in a red-black tree, not a path.
        entries = childrenOf(root, all).filter { it.type == TYPE_STREAM }.associateBy { it.name }
    }

    /** The named stream, or null when the file has no such stream. */
    fun stream(name: String): ByteArray? {
        // Only streams directly under the root are found, by exact name; with duplicate names the
        // last one in the tree walk wins.
        val entry = entries[name] ?: return null
        return when {
            // Streams below the header's cutoff live in the mini stream; one exactly at the cutoff
            // is in regular sectors.
            entry.size < miniCutoff -> try {
                readMini(entry.start, entry.size)
            } catch (e: UnreadableDocumentException) {
                // A small stream the mini stream cannot deliver is read from regular sectors.
                read(entry.start, entry.size, fat, sectorSize, bytes) { offset(it) }
            }
            else -> read(entry.start, entry.size, fat, sectorSize, bytes) { offset(it) }
        }
    }

    private fun readUint16(at: Int) = buffer.getShort(at).toInt() and 0xFFFF
    private fun readInt32(at: Int) = buffer.getInt(at)

    // An unsigned 32-bit value.
    private fun readUint32(at: Int) = buffer.getInt(at).toLong() and 0xFFFFFFFFL

    /** The file offset a sector starts at. */
    private fun offset(sector: Int): Int {
        // The header fills the slot before sector 0, so sector n starts at (n + 1) * sectorSize:
        // sector 3 of 512 bytes is at 2048. Long arithmetic keeps large sector numbers from
        // wrapping.
        val start = (sector + 1L) * sectorSize
        // Negative numbers are chain markers, never real sectors, and the whole sector must lie
        // inside the file.
        if (sector < 0 || start + sectorSize > bytes.size) {
            throw UnreadableDocumentException("sector $sector is outside the file")
        }
        return start.toInt()
    }

    /** The whole File Allocation Table, gathered through the DIFAT chain. */
    private fun readFat(fatSectorCount: Int, firstDifatSector: Int, difatCount: Int): IntArray {
        if (fatSectorCount < 0 || fatSectorCount.toLong() * sectorSize > bytes.size) {
            // More FAT than the file could hold means a lying header.
            throw UnreadableDocumentException("FAT larger than the file")
        }
        val fatSectors = ArrayList<Int>()
        for (i in 0 until HEADER_DIFAT_ENTRIES) {
            val sector = readInt32(HEADER_DIFAT + i * 4)
            // Negative slots are unused; no more sectors are taken than the header's FAT count.
            if (sector >= 0 && fatSectors.size < fatSectorCount) fatSectors.add(sector)
        }
        // Each DIFAT sector carries entries in all but its last four bytes,
        // which link to the next DIFAT sector.
        val link = sectorSize - 4
        var difat = firstDifatSector
        var visited = 0
        while (difat >= 0 && fatSectors.size < fatSectorCount) {
            // The DIFAT walk is bounded by the header's DIFAT count, clamped to MAX_CHAIN, so a
            // looping DIFAT chain stops.
            if (visited++ > difatCount.coerceIn(0, MAX_CHAIN)) {
                break
            }
            val at = offset(difat)
            // With 512-byte sectors this is 127 entries, the 128th slot being the link.
            for (i in 0 until sectorSize / 4 - 1) {
                val sector = readInt32(at + i * 4)
                if (sector >= 0 && fatSectors.size < fatSectorCount) fatSectors.add(sector)
            }
            difat = readInt32(at + link)
        }
        // Each FAT sector holds sectorSize / 4 entries: with 512-byte sectors, index 130 is entry
        // 2 of the second FAT sector.
        return IntArray(fatSectors.size * (sectorSize / 4)) { index ->
            readInt32(offset(fatSectors[index / (sectorSize / 4)]) + index % (sectorSize / 4) * 4)
        }
    }

    /** The sectors a storage chain visits, bounded against cycles. */
    private fun chain(start: Int, table: IntArray): List<Int> {
        val sectors = ArrayList<Int>()
        var sector = start
        while (sector >= 0) {
            // A chain without repeats cannot be longer than the table, so exceeding its size, or
            // MAX_CHAIN, means a cycle.
            if (sector >= table.size || sectors.size > MAX_CHAIN.coerceAtMost(table.size)) {
                throw UnreadableDocumentException("a sector chain does not end")
            }
            sectors.add(sector)
            sector = table[sector]
        }
        return sectors
    }

    /** A sector chain's bytes out of [source], cut to the size the directory claims. */
    private inline fun read(
        start: Int,
        size: Long,
        table: IntArray,
        unit: Int,
        source: ByteArray,
        offsetOf: (Int) -> Int,
    ): ByteArray {
        // A stream cannot be larger than what holds it, which also keeps the size within Int.
        if (size < 0 || size > source.size) {
            throw UnreadableDocumentException("a stream of $size bytes")
        }
        val result = ByteArray(size.toInt())
        var copied = 0
        for (sector in chain(start, table)) {
            // Sectors beyond the claimed size are ignored.
            if (copied >= result.size) {
                break
            }
            // Only the last sector is cut: 1000 bytes in 512-byte units take 512, then 488.
            val take = minOf(unit, result.size - copied)
            val at = offsetOf(sector)
            if (at < 0 || at + take > source.size) {
                throw UnreadableDocumentException("a stream runs past its container")
            }
            System.arraycopy(source, at, result, copied, take)
            copied += take
        }
        // A chain ending before the claimed size is an error, never a short result.
        if (copied < result.size) {
            throw UnreadableDocumentException("a stream is shorter than its size")
        }
        return result
    }

    /**
     * Mini sectors have no header before them: with 64-byte mini sectors, mini sector 3 starts at
     * 192 in the mini stream.
     */
    private fun readMini(start: Int, size: Long): ByteArray =
        read(start, size, miniFat, miniSectorSize, miniStream) { it * miniSectorSize }

    private fun readDirectory(directory: ByteArray): List<Entry> {
        val buffer = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN)
        // A 512-byte directory sector holds 4 entries; a trailing partial entry is dropped.
        return List(directory.size / ENTRY_SIZE) { index ->
            val at = index * ENTRY_SIZE
            // The stored length counts the 2-byte UTF-16 terminator: "Root Entry" is 22, giving 20
            // bytes. The clamp to 0..62 keeps a bad length inside the 64-byte name field.
            val nameBytes = (buffer.getShort(at + ENTRY_NAME_LENGTH).toInt() and 0xFFFF) - 2
            Entry(
                name = String(directory, at, nameBytes.coerceIn(0, ENTRY_NAME_FIELD - 2), Charsets.UTF_16LE),
                type = directory[at + ENTRY_TYPE].toInt(),
                start = buffer.getInt(at + ENTRY_START),
                // With 512-byte sectors only the low half of the 64-bit size field counts.
                size = when (sectorSize) {
                    512 -> buffer.getInt(at + ENTRY_SIZE_LOW).toLong() and 0xFFFFFFFFL
                    else -> buffer.getLong(at + ENTRY_SIZE_LOW)
                },
                left = buffer.getInt(at + ENTRY_LEFT),
                right = buffer.getInt(at + ENTRY_RIGHT),
                child = buffer.getInt(at + ENTRY_CHILD),
            )
        }
    }

    /** The children of a storage, one level down, flattened out of the red-black tree. */
    private fun childrenOf(storage: Entry, all: List<Entry>): List<Entry> {
        val result = ArrayList<Entry>()
        val visited = HashSet<Int>()
        val pending = ArrayDeque<Int>()
        pending.add(storage.child)
        while (pending.isNotEmpty()) {
            val index = pending.removeLast()
            // Negative links mean no sibling; the visited set stops a tree whose links loop.
            if (index < 0 || index >= all.size || !visited.add(index)) {
                continue
            }
            val entry = all[index]
            result.add(entry)
            // Left and right are siblings in the same storage; their own children are not followed.
            pending.add(entry.left)
            pending.add(entry.right)
        }
        return result
    }

    private class Entry(
        val name: String,
        val type: Int,
        val start: Int,
        val size: Long,
        val left: Int,
        val right: Int,
        val child: Int,
    )

    companion object {
        val SIGNATURE = byteArrayOf(
            0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte(),
        )

        private const val HEADER_SIZE = 512
        private const val HEADER_SECTOR_SHIFT = 30
        private const val HEADER_MINI_SECTOR_SHIFT = 32
        private const val HEADER_FAT_SECTOR_COUNT = 44
        private const val HEADER_FIRST_DIR_SECTOR = 48
        private const val HEADER_MINI_CUTOFF = 56
        private const val HEADER_FIRST_MINI_SECTOR = 60
        private const val HEADER_FIRST_DIFAT_SECTOR = 68
        private const val HEADER_DIFAT_COUNT = 72
        private const val HEADER_DIFAT = 76
        /**
         * 76 + 109 * 4 = 512, so the header's DIFAT fills the rest of the header.
         */
        private const val HEADER_DIFAT_ENTRIES = 109

        private const val ENTRY_NAME_FIELD = 64
        private const val ENTRY_NAME_LENGTH = 64
        private const val ENTRY_TYPE = 66
        private const val ENTRY_LEFT = 68
        private const val ENTRY_RIGHT = 72
        private const val ENTRY_CHILD = 76
        private const val ENTRY_START = 116
        private const val ENTRY_SIZE_LOW = 120
        private const val ENTRY_SIZE = 128

        private const val TYPE_STREAM = 2
        private const val TYPE_ROOT = 5

        // Upper bound on any sector chain, so a chain pointing at itself cannot loop forever.
        private const val MAX_CHAIN = 1 shl 22
    }
}
