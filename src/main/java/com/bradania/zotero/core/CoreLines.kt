package com.bradania.zotero.core

import com.bradania.zotero.reading.LineUnits
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

/**
 * A line record held by the native core, reached through its handle: the questions about the page's lines are
 * asked of the core per call, and the answers cross as packed bytes or numbers. Every call is serialised on the
 * record; once closed, each call answers its closed value.
 */
class CoreLines(private var handle: Long) : Closeable {

  /**
   * OPEN counts live records, while OPENED counts every record ever made and never falls.
   */
  init {
    OPEN.incrementAndGet()
    OPENED.incrementAndGet()
  }

  /** Lines in the record (0 once closed). */
  val count: Int
    /**
     * A negative count from the core is shown as 0.
     */
    @Synchronized get() = if (handle == 0L) 0 else BradaniaCore.linesCount(handle).coerceAtLeast(0)

  /** The typed record for one line. null when closed, the row is negative, or the core gave no answer. */
  @Synchronized
  fun units(row: Int): LineUnits? {
    if (handle == 0L || row < 0) return null
    return BradaniaCore.linesUnits(handle, row)?.let(LineUnits::decode)
  }

  /** A range read of the record: every line, fetched in runs of [UNITS_RUN] and decoded in index order.
   *  null when closed, when the core gives no answer, or when the byte layout does not line up. */
  @Synchronized
  fun allUnits(): List<LineUnits>? {
    if (handle == 0L) return null
    val total = BradaniaCore.linesCount(handle)
    // A negative total fails the read, while a total of 0 gives an empty list.
    if (total < 0) return null
    val out = ArrayList<LineUnits>(total)
    var from = 0
    while (from < total) {
      // Runs are capped at UNITS_RUN. A total of 2500 is fetched as 1024, 1024 and 452.
      val want = minOf(UNITS_RUN, total - from)
      val bytes = BradaniaCore.linesUnitsRange(handle, from, want) ?: return null
      val view = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      // The 12-byte header must carry the magic and echo back the run's start and length. A reply
      // for some other range is refused, not decoded.
      if (bytes.size < 12 || view.getInt(0) != 0x31564C52 || view.getInt(4) != from || view.getInt(8) != want) return null // "RLV1"
      // Walk the records by their own size fields, never by a constant stride.
      var at = 12
      repeat(want) {
        if (at + 16 > bytes.size) return null
        // Each record is a 16-byte head whose int at offset 8 counts 40-byte entries, and a
        // negative count is read as zero. Three entries give 16 + 3 * 40 = 136 bytes.
        val stabsSize = 16 + maxOf(view.getInt(at + 8), 0) * 40
        val end = at + stabsSize
        if (end > bytes.size) return null
        out.add(LineUnits.decode(bytes, at, stabsSize) ?: return null)
        at = end
      }
      // Bytes left over after the last record mean the layout does not line up, so the whole read
      // fails.
      if (at != bytes.size) return null
      from += want
    }
    return out
  }

  /** An integer call into the record: the core's answer to a predicate over the given arguments.
   *  Returns -1 when closed. */
  @Synchronized
  fun call(predicate: Int, vararg args: Int): Int = if (handle == 0L) -1 else BradaniaCore.linesCall(handle, predicate, args)

  /** An f64 call into the record: the core's real-valued answer to a predicate. NaN when closed. */
  @Synchronized
  fun callF64(predicate: Int, args: IntArray, reals: DoubleArray = NO_REALS): Double =
    if (handle == 0L) Double.NaN else BradaniaCore.linesCallF64(handle, predicate, args, reals)

  /** The body text spacing per font size, in the core's order: fontSize → spacing. Null when closed, when the
   *  core gives no answer, or when the reply is malformed. */
  @Synchronized
  fun spacing(codes: IntArray): Map<Float, Double>? {
    if (handle == 0L) return null
    val bytes = BradaniaCore.linesSpacing(handle, codes) ?: return null
    val view = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    if (bytes.size < 8 || view.getInt(0) != 0x31534C52) return null // "RLS1"
    val n = view.getInt(4)
    // Each entry is two doubles, 16 bytes. Two entries need exactly 8 + 2 * 16 = 40 bytes.
    if (n < 0 || bytes.size != 8 + n * 16) return null
    val out = LinkedHashMap<Float, Double>()
    // Keys are narrowed to Float. Sizes that become equal after narrowing keep the later spacing
    // at the first one's place in the order.
    for (i in 0 until n) out[view.getDouble(8 + i * 16).toFloat()] = view.getDouble(8 + i * 16 + 8)
    return out
  }

  /** A row-list call into the record: the rows the core answers for a predicate, decoded from its buffer.
   *  Null when closed, when the core gives no answer, or when the reply is malformed. */
  @Synchronized
  fun callRows(predicate: Int, args: IntArray): IntArray? {
    if (handle == 0L) return null
    val bytes = BradaniaCore.linesCallRows(handle, predicate, args) ?: return null
    val view = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    if (bytes.size < 8 || view.getInt(0) != 0x31494C52) return null // "RLI1"
    val n = view.getInt(4)
    // Each row is one 4-byte int after the 8-byte header.
    if (n < 0 || bytes.size != 8 + n * 4) return null
    return IntArray(n) { view.getInt(8 + it * 4) }
  }

  /** The learned Y bands. Null when closed or when the core gives no answer. */
  @Synchronized
  fun learnBands(args: IntArray): Bands? {
    if (handle == 0L) return null
    return BradaniaCore.linesLearnBands(handle, args)?.let(Bands::decode)
  }

  /** The marking pieces. Null when closed or when the core gives no answer. */
  @Synchronized
  fun markPieces(args: IntArray, bodySize: Double): Pieces? {
    if (handle == 0L) return null
    return BradaniaCore.linesMarkPieces(handle, args, bodySize)?.let(Pieces::decode)
  }

  /**
   * The learned Y bands, decoded from the core's answer: the head and foot levels (null when absent), the pages
   * matched at each side, the rows, and the head/foot reach pairs.
   */
  class Bands(
    val head: Double?,
    val foot: Double?,
    val headPages: List<Int>,
    val footPages: List<Int>,
    val rows: List<Row>,
    val reachHead: DoubleArray,
    val reachFoot: DoubleArray
  ) {
    /** One band row: its top, page count, side and text. */
    class Row(val top: Double, val pages: Int, val atHead: Boolean, val text: String)

    companion object {
      fun decode(bytes: ByteArray): Bands {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Relative reads move the position forward, so the read order must match the core's
        // layout. A short buffer throws instead of returning null.
        check(b.int == 0x31424C52) { "no margin bands in the core's answer" } // "RLB1"
        // NaN marks an absent level.
        fun optional(v: Double) = if (v.isNaN()) null else v
        val head = optional(b.double)
        val foot = optional(b.double)
        val headPages: List<Int> = List(b.int) { b.int }
        val footPages: List<Int> = List(b.int) { b.int }
        val rows = List(b.int) {
          val top = b.double
          val pages = b.int
          val atHead = b.int != 0
          val bytes = ByteArray(b.int)
          b.get(bytes)
          Row(top, pages, atHead, String(bytes, Charsets.UTF_8))
        }
        val reaches = b.int
        val reachHead = DoubleArray(reaches)
        val reachFoot = DoubleArray(reaches)
        // The reach values arrive interleaved, a head value then a foot value for each pair.
        for (r in 0 until reaches) {
          reachHead[r] = b.double
          reachFoot[r] = b.double
        }
        return Bands(head, foot, headPages, footPages, rows, reachHead, reachFoot)
      }
    }
  }

  /**
   * The marking pieces, decoded from the core's answer: flat parallel columns, one entry per piece, with the
   * piece's flag bits in [flags].
   */
  class Pieces(
    val indent: DoubleArray,
    val width: DoubleArray,
    val flags: IntArray,
    /** The core's cluster id per piece. */
    val cluster: IntArray,
    val stacked: IntArray,
    val owner: IntArray,
    val verbatim: LongArray
  ) {
    /**
     * Every column has the same length, so flags alone gives the piece count.
     */
    val count: Int get() = flags.size

    companion object {
      /** Flag bits. */
      const val INLINE_TAIL = 1 shl 0
      const val EQUATION_CLUSTER = 1 shl 1

      /** This piece is tied to a stack reference ([stacked]) or to an owner line ([owner]). */
      const val STACKED_ROW = 1 shl 2
      const val OWNER_ROW = 1 shl 3

      /** [verbatim] carries run coordinates. */
      const val VERBATIM_RUN = 1 shl 4

      fun decode(bytes: ByteArray): Pieces {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        check(b.int == 0x31504C52) { "no display pass in the core's answer" } // "RLP1"
        val n = b.int
        val indent = DoubleArray(n)
        val width = DoubleArray(n)
        val flags = IntArray(n)
        val cluster = IntArray(n)
        val stacked = IntArray(n)
        val owner = IntArray(n)
        val verbatim = LongArray(n)
        // Each piece takes 40 bytes: two doubles, four ints and one long, in that order.
        for (i in 0 until n) {
          indent[i] = b.double
          width[i] = b.double
          flags[i] = b.int
          cluster[i] = b.int
          stacked[i] = b.int
          owner[i] = b.int
          verbatim[i] = b.long
        }
        return Pieces(indent, width, flags, cluster, stacked, owner, verbatim)
      }
    }
  }

  @Synchronized
  override fun close() {
    if (handle == 0L) return
    BradaniaCore.linesClose(handle)
    // Zeroing the handle makes a second close a no-op, so OPEN is decremented once per record.
    handle = 0L
    OPEN.decrementAndGet()
  }

  companion object {
    private val NO_REALS = DoubleArray(0)
    private val OPEN = AtomicInteger()
    private val OPENED = AtomicInteger()

    val openCount: Int get() = OPEN.get()
    val openedCount: Int get() = OPENED.get()

    /** Records decoded per range crossing in [allUnits]. */
    internal const val UNITS_RUN = 1024

    /** Flattens pages into the core's operand layout: the page count, then for each page its item count
     *  followed by each item's row. */
    fun <T> pagesArgs(
      pages: List<List<T>>,
      row: (T) -> Int
    ): IntArray {
      // Pages [[a, b], [c]] need 1 + 2 + 3 = 6 slots: [2, 2, row(a), row(b), 1, row(c)].
      val out = IntArray(1 + pages.size + pages.sumOf { it.size })
      out[0] = pages.size
      var k = 1
      for (spans in pages) {
        out[k++] = spans.size
        for (span in spans) out[k++] = row(span)
      }
      return out
    }

    /** Rebuilds a record over the given source (or over none) with the table. null when the core is absent,
     *  the source is already closed, or the core refuses. */
    fun restate(source: CoreLines?, table: ByteArray): CoreLines? {
      if (!CoreEntryPoints.present) return null
      // The handle is read and passed to the core under the source's own lock, so a concurrent
      // close waits until the core has finished with it.
      val handle = if (source == null) BradaniaCore.linesRestate(0L, table) else synchronized(source) {
        // A closed source gives null rather than quietly rebuilding over no source.
        if (source.handle == 0L) return null
        BradaniaCore.linesRestate(source.handle, table)
      }
      // Only a positive handle is wrapped; zero or a negative answer counts as a refusal.
      return if (handle > 0) CoreLines(handle) else null
    }
  }
}
