package com.bradania.zotero.similar

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.bradania.zotero.reader.SamplePaper
import com.bradania.zotero.translation.LlamaRuntime
import kotlinx.coroutines.runBlocking
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Self-check of the similar-passages pipeline, with numbered output in logcat under
 * "BradaniaSimilarSelfTest": the embedding model, the sample paper read and indexed end to end,
 * the passage store, a schema 1 store opened by the current one, and the multilingual model.
 */
object SimilarSelfCheck {

  private const val TAG = "BradaniaSimilarSelfTest"
  const val EXTRA = "similarSelfCheck"

  /** Throwaway db, so a run never touches the real index. */
  private const val SCRATCH_DB = "passage-vectors.selfcheck.db"

  /**
   * Each step reports through the local check below, and the final verdict counts its FAILs. A
   * step that throws ends the run early and counts as one extra failure.
   */
  fun run(context: Context) {
    val app = context.applicationContext
    var failures = 0
    // Passed on as ::check, whose type is (String, Boolean, String), so callers always pass the
    // detail, even when it is "".
    fun check(name: String, ok: Boolean, detail: String = "") {
      if (!ok) failures++
      val verdict = if (ok) "PASS" else "FAIL"
      Log.i(TAG, "$verdict $name${if (detail.isEmpty()) "" else " — $detail"}")
    }

    // One throw anywhere skips every step after it. The summary line at the end is still logged.
    runCatching {
      val abi = Build.SUPPORTED_ABIS.firstOrNull()
      val cores = Runtime.getRuntime().availableProcessors()
      val modelPresent = EmbeddingModel.present(app)
      Log.i(TAG, "abi $abi, $cores cores, model present $modelPresent")

      // The 30-second timeout matches the upper bound of the "load" check in model().
      val embedder = OnnxEmbedder.create(app, idleMillis = 30_000L)

      check("model and runtime load", embedder != null)
      if (embedder != null) {
        model(embedder, ::check)
        paper(app, embedder, ::check)
        embedder.close()
      }
      // The rest runs without the model, against local unit vectors.
      store(app, ::check)
      // Uses its own database name, so it never shares a file with the scratch store.
      schemaOne(app, ::check)

      // Last, so the multilingual model is never alive during the tests above.
      multilingual(app, ::check)
    }.onFailure {
      failures++
      Log.i(TAG, "FAIL threw ${it::class.simpleName}: ${it.message}")
    }

    Log.i(TAG, "similar self-test: ${if (failures == 0) "PASS" else "FAIL ($failures)"}")
  }

  // ---- The model ------------------------------------------------------------------------------

  private fun model(embedder: OnnxEmbedder, check: (String, Boolean, String) -> Unit) {
    val phrase = "Hello, world!"
    val v = embedder.embed(listOf(phrase)).single()

    // Known answers: the first eight dimensions of the "Hello, world!" vector.
    val reference =
        floatArrayOf(-0.04827f, 0.02942f, -0.01737f, 0.00719f, -0.03404f, -0.12339f, 0.02726f, -0.00820f)
    // Compares only the first eight of the 384 dimensions, allowing 2e-3 of drift per dimension.
    val maxDiff = reference.indices.maxOf { abs(v[it] - reference[it]) }
    check(
        "reference vector (first ${reference.size} of ${v.size} dimensions)",
        v.size == 384 && maxDiff < 2e-3f,
        "max |Δ| ${fmt(maxDiff, 5)}; got ${reference.indices.joinToString { fmt(v[it], 5) }}")

    // The dot product of a vector with itself is its squared length, so 1 means unit length.
    val selfDot = VectorMath.dot(v, v)
    check("unit length", abs(selfDot - 1f) < 1e-4f, "")

    check(
        "load",
        embedder.lastLoadMillis in 1..30_000,
        "${embedder.lastLoadMillis} ms")

    // Ranking that makes sense: a rewording of a sentence lands beside it, an unrelated sentence
    // far away.
    val sentences = listOf(
        "The cat sits on the mat.",
        "A cat is sitting on a rug.",
        "Quarterly revenue grew by eight percent.")
    val batch = embedder.embed(sentences)
    // Both vectors have unit length, so the dot product is the cosine.
    val paraphrase = VectorMath.dot(batch[0], batch[1])
    val unrelated = VectorMath.dot(batch[0], batch[2])
    check(
        "paraphrase nearer than unrelated",
        abs(paraphrase - 0.770f) < 0.02f && paraphrase > unrelated + 0.4f,
        "paraphrase ${fmt(paraphrase, 3)} (reference 0.770), unrelated ${fmt(unrelated, 3)} (reference -0.041)")

    // Length independence: a document in a batch gets the vector it gets on its own.
    val lengths = listOf("Short one.", "A much longer sentence about masked language models and next sentence prediction in BERT.", "Mid length text here.")
    val together = embedder.embed(lengths)
    // The worst of the three cosines must be within 1e-6 of 1. Padding a short text to the batch's
    // longest must not change its vector.
    val drift = lengths.indices.minOf { VectorMath.dot(embedder.embed(listOf(lengths[it])).single(), together[it]) }
    check("same vector alone and among others", abs(drift - 1f) < 1e-6f, "min cosine ${fmt(drift, 7)}")

    // A document far past the token limit is embedded in pieces, so it must match its own first
    // piece closely and an unrelated document poorly.
    val long = "Pre-training on large unlabeled corpora improves many downstream language understanding tasks. ".repeat(40)
    // The text is 95 characters repeated 40 times, 3,800 in all. The check requires at least four
    // pieces.
    val pieces = SentenceChunker.chunks(long, 1000)
    val longVectors = embedder.embed(listOf(long, pieces.first(), "Quarterly revenue grew by eight percent."))
    val toFirstPiece = VectorMath.dot(longVectors[0], longVectors[1])
    val toUnrelated = VectorMath.dot(longVectors[0], longVectors[2])
    check(
        "long paragraph in pieces",
        pieces.size >= 4 && toFirstPiece > 0.95f && toUnrelated < 0.3f,
        "${pieces.size} pieces, whole·piece ${fmt(toFirstPiece, 3)}")

    // An empty paragraph must store as the zero vector, not trip over itself.
    val empty = embedder.embed(listOf("")).single()
    // A zero vector scores 0 against every query, so empty paragraphs never rank.
    check("empty text is the zero vector", empty.all { it == 0f }, "")

    // Throughput: 64 paragraphs, measured again after the first round so the steady state shows.
    val bulk = (0 until 64).map { "Paragraph $it. ${"We evaluate the model on eleven natural language processing tasks and report the results. ".repeat(4)}" }
    // elapsedRealtimeNanos is monotonic, so a wall-clock change cannot skew the timings.
    val t0 = SystemClock.elapsedRealtimeNanos()
    embedder.embed(bulk)
    val coldSeconds = (SystemClock.elapsedRealtimeNanos() - t0) / 1e9
    val t1 = SystemClock.elapsedRealtimeNanos()
    embedder.embed(bulk)
    val warmSeconds = (SystemClock.elapsedRealtimeNanos() - t1) / 1e9
    val t2 = SystemClock.elapsedRealtimeNanos()
    // One paragraph alone stands for the latency of a single query.
    embedder.embed(listOf(bulk.first()))
    val oneMs = (SystemClock.elapsedRealtimeNanos() - t2) / 1e6
    Log.i(
        TAG,
        "bench: load ${embedder.lastLoadMillis} ms, ${fmt((bulk.size / warmSeconds).toFloat(), 1)} paragraphs/s " +
            "(${OnnxEmbedder.defaultThreads()} threads, ~${bulk.first().length} chars each; first round ${fmt((bulk.size / coldSeconds).toFloat(), 1)}/s), " +
            "one query ${fmt(oneMs.toFloat(), 0)} ms")
  }

  // ---- The paper ------------------------------------------------------------------------------

  private fun paper(app: Context, embedder: OnnxEmbedder, check: (String, Boolean, String) -> Unit) {
    runBlocking {
      val paper = SamplePaper.paper(app)
      val t0 = SystemClock.elapsedRealtime()
      val passages = SimilarPassages.readPaper(app, paper)
      val readMs = SystemClock.elapsedRealtime() - t0

      // Block ids must be unique within the paper, since the store keys passages by path and block
      // id.
      check(
          "sample paper paragraphs",
          passages.size in 40..400 && passages.map { it.blockId }.toSet().size == passages.size,
          "${passages.size} paragraphs in $readMs ms")
      check(
          "paragraphs are long enough, of the two kinds",
          passages.all { it.text.length >= 80 && it.kind in setOf("paragraph", "caption") },
          "")
      // Pages are counted from 0: the abstract's opening sentence must land on page 0.
      check(
          "sections and pages",
          passages.isNotEmpty() && passages.any { it.sectionPath.isNotEmpty() } &&
              passages.last().page > passages.first().page &&
              passages.firstOrNull { "We introduce a new language representation model called BERT" in it.text }?.page == 0,
          "")

      // The real pass, against the scratch store: read, embed, store. Then one real question:
      // a sentence lifted from the paper must find that paragraph again as its own first hit.
      val store = SqlitePassageStore(app, SCRATCH_DB)
      // Clearing first keeps rows from an earlier, interrupted run out of the counts.
      store.clear()
      try {
        store.replacePaper(paper.file.absolutePath, PassageExtractor.stamp(paper.file), passages)
        val t1 = SystemClock.elapsedRealtime()
        // Drains pending rows 16 at a time. The loop ends only because storeVectors takes the
        // stored rows out of pending.
        while (true) {
          val batch = store.pending(embedder.modelId, 16)
          if (batch.isEmpty()) break
          val vectors = embedder.embed(batch.map { it.text })
          store.storeVectors(embedder.modelId, batch.zip(vectors) { p, v -> p.rowId to v })
        }
        val embedMs = SystemClock.elapsedRealtime() - t1
        val counts = store.counts(embedder.modelId)
        check(
            "every paragraph embedded",
            counts.passages == passages.size && counts.embedded == passages.size,
            "$counts")
        Log.i(
            TAG,
            "bench: sample paper ${passages.size} paragraphs embedded in $embedMs ms " +
                "(${fmt(passages.size * 1000f / embedMs.coerceAtLeast(1), 1)} paragraphs/s), " +
                "store ${store.sizeBytes() / 1024} KB")

        val query = embedder.embed(listOf(
            "Unlike left-to-right language model pre-training, the masked LM objective lets the representation fuse the left and the right context."))
            .single()
        val t2 = SystemClock.elapsedRealtimeNanos()
        val results = store.nearest(query, embedder.modelId, excludePath = null, limit = 12)
        val scanMs = (SystemClock.elapsedRealtimeNanos() - t2) / 1e6
        val top = results.firstOrNull()
        check(
            "a paragraph is found again by its own words",
            results.size == 12 && top != null && top.score > 0.5f &&
                (top.text.contains("masked", ignoreCase = true) ||
                    top.text.contains("bidirectional", ignoreCase = true)),
            "top ${fmt(top?.score ?: 0f, 3)}: ${top?.text?.take(80)} (scan ${fmt(scanMs.toFloat(), 1)} ms)")

        // "More like this" leaves the paper's own paragraphs out.
        val ownPaper = store.nearest(query, embedder.modelId, excludePath = paper.file.absolutePath, limit = 12)
        // The sample paper is the only one in the store, so excluding it leaves nothing.
        check("the asking paper is left out", ownPaper.isEmpty(), "")
      } finally {
        store.clear()
      }
    }
  }

  // ---- The store ------------------------------------------------------------------------------

  private fun store(app: Context, check: (String, Boolean, String) -> Unit) {
    val store = SqlitePassageStore(app, SCRATCH_DB)
    store.clear()
    var threadError: Throwable? = null
    val stop = AtomicBoolean(false)
    val reader = Thread {
      try {
        // threadError is written on this thread and read only after join.
        while (!stop.get()) store.counts("m")      // reads hammering the file while a pass writes
      } catch (t: Throwable) {
        threadError = t
      }
    }

    fun passage(blockId: String, text: String, page: Int = 0, section: List<String> = listOf("Method")) =
        PassageStore.Passage(blockId, "paragraph", section, page, text)

    try {
      // Empty means no file at all, not an empty one.
      val fresh = store.counts("m") == PassageStore.Counts(0, 0, 0) &&
          !app.getDatabasePath(SCRATCH_DB).exists() &&
          store.nearest(unitVector(1), "m", null).isEmpty()
      check("nothing before the first write", fresh, "")

      // A paper comes in; what reappears without its vector is what needs embedding, longest first.
      store.replacePaper(
          "/a.pdf",
          "s1",
          listOf(
              passage("b1", "short text"),
              passage("b2", "a much longer paragraph of text", page = 2, section = listOf("Model", "Encoder")),
              passage("b3", "middle size text")))
      check(
          "pending is longest first",
          store.pending("m", 10).map { it.text } ==
              listOf("a much longer paragraph of text", "middle size text", "short text"),
          "")

      val first = store.pending("m", 10)
      // In longest-first order this gives b2 seed 1, b3 seed 2 and b1 seed 3. Later checks rely on
      // b1 holding unitVector(3).
      store.storeVectors("m", first.mapIndexed { i, p -> p.rowId to unitVector(i + 1) })
      check(
          "vectors stored",
          store.counts("m") == PassageStore.Counts(papers = 1, passages = 3, embedded = 3) &&
              store.pending("m", 10).isEmpty(),
          "${store.counts("m")}")

      // Reopening the same paper replaces its rows; a paragraph whose text did not change keeps
      // its vector, so editing one sentence embeds one paragraph.
      store.replacePaper(
          "/a.pdf",
          "s2",
          listOf(
              passage("b1", "short text"),          // same text: keeps its vector
              passage("b2", "new wording"),          // new text: pending again
              passage("b4", "added")))               // new: pending
      check(
          "an unchanged paragraph keeps its vector",
          store.pending("m", 10).map { it.text }.toSet() == setOf("new wording", "added") &&
              store.stamps() == mapOf("/a.pdf" to "s2"),
          "")

      // Vectors are model-scoped: another model sees everything pending and their counts separate.
      check(
          "another model's vectors count as missing",
          store.counts("m2").embedded == 0 && store.pending("m2", 10).size == 3,
          "")
      store.storeVectors("m2", store.pending("m2", 10).mapIndexed { i, p -> p.rowId to unitVector(20 + i) })
      check(
          "two models' vectors side by side",
          store.counts("m").embedded == 1 && store.counts("m2").embedded == 3 &&
              store.nearest(unitVector(3), "m", null, limit = 1).single().blockId == "b1",
          "${store.counts("m")} ${store.counts("m2")}")
      // Going by the check below, this keeps model m's vectors and drops every other model's.
      store.deleteVectors("m")
      check("the other model's vectors dropped", store.counts("m2").embedded == 0 && store.counts("m").embedded == 1, "")

      // Ranking: cosine order, the asking paper left out, twelve kept of many.
      store.replacePaper(
          "/b.pdf",
          "s",
          (0 until 40).map { passage("b$it", "filler paragraph number $it") })
      // This covers 42 pending rows: the 40 fillers of /b.pdf, then "new wording" and "added",
      // with seeds 5 to 46. unitVector depends on the seed only modulo 13, so seeds 16, 29 and 42
      // repeat seed 3's vector. All three fall on /b.pdf fillers.
      store.storeVectors("m", store.pending("m", 100).mapIndexed { i, p -> p.rowId to unitVector(5 + i) })
      val query = unitVector(3)
      // With /b.pdf excluded, b1 is the only passage scoring 1.
      val five = store.nearest(query, "m", excludePath = "/b.pdf", limit = 3)
      check(
          "nearest: best first, the excluded paper left out",
          five.isNotEmpty() && five.none { it.path == "/b.pdf" } &&
              five.zipWithNext().all { (hi, lo) -> hi.score >= lo.score } &&
              five.first().blockId == "b1" && abs(five.first().score - 1f) < 1e-5f,
          five.map { it.blockId to it.score }.toString())
      // Includes the /b.pdf fillers that tie b1 at score 1, so only the order and the count of
      // twelve are checked.
      val all = store.nearest(query, "m", excludePath = null, limit = 12)
      check(
          "nearest keeps twelve of many",
          all.size == 12 && all.zipWithNext().all { (hi, lo) -> hi.score >= lo.score },
          "")

      // A paper that failed is remembered (no retry).
      store.markFailed("/c.pdf", "s-c")
      // A paper marked failed keeps its stamp but is not counted among the papers, as the check
      // below shows.
      store.removePapers(listOf("/a.pdf"))
      check(
          "removed papers go, failures are remembered",
          store.stamps() == mapOf("/b.pdf" to "s", "/c.pdf" to "s-c") &&
              store.counts("m").papers == 1 && store.sizeBytes() > 0,
          store.stamps().toString())

      // Reads on another thread while a pass writes.
      reader.start()
      // Thirty rounds over six paths, so each path is replaced five times while the reader runs.
      val crash = runCatching {
        repeat(30) { round ->
          val stamp = "s$round"
          store.replacePaper(
              "/papers/p${round % 6}.pdf", stamp,
              (0 until 20).map { passage("b$it", "paragraph $it of round $round") })
          store.storeVectors("m", store.pending("m", 50).mapIndexed { i, p -> p.rowId to unitVector(i) })
        }
      }.exceptionOrNull()
      // Set before the join, so the reader's loop can end.
      stop.set(true)
      reader.join(10_000)
      check("readers while a pass writes", threadError == null && crash == null, "${threadError ?: crash ?: ""}")

      store.clear()
      // clear deletes the file rather than emptying it.
      check("clear drops the file", !app.getDatabasePath(SCRATCH_DB).exists(), "")
    } finally {
      // Runs even after the clear above, so a second clear must be harmless.
      store.clear()
    }
  }

  // ---- Migration: a schema 1 store keeps its vectors ------------------------------------------
  //
  // Built by hand to schema 1, then opened by the current store.

  private fun schemaOne(app: Context, check: (String, Boolean, String) -> Unit) {
    val name = "passage-vectors.selfcheck-v1.db"
    app.deleteDatabase(name)

    // The values -3 to 4 have squared length 44 before they are normalized.
    val vector = VectorMath.normalize(FloatArray(8) { it - 3f })
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null).use { db ->
      db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)")
      // Schema 1 is recorded both in meta and, below, in the SQLite user_version.
      db.execSQL("INSERT INTO meta VALUES('schema', '1')")
      db.execSQL("CREATE TABLE papers(path TEXT PRIMARY KEY, stamp TEXT NOT NULL, failed INTEGER NOT NULL DEFAULT 0)")
      db.execSQL(
          "CREATE TABLE passages(path TEXT NOT NULL, block_id TEXT NOT NULL, ordinal INTEGER NOT NULL, " +
              "kind TEXT NOT NULL, section TEXT NOT NULL, page INTEGER NOT NULL, text TEXT NOT NULL, " +
              "model TEXT, vector BLOB, PRIMARY KEY(path, block_id))")
      db.execSQL("CREATE INDEX passages_model ON passages(model)")
      db.execSQL("INSERT INTO papers VALUES('/a.pdf', 's1', 0)")
      db.execSQL(
          "INSERT INTO passages VALUES('/a.pdf', 'a1', 0, 'paragraph', 'Model', 2, " +
              "'embedded before the update', 'm', ?)",
          arrayOf(VectorMath.toBytes(vector)))
      // A paragraph that was still pending when the older version updated itself.
      db.execSQL(
          "INSERT INTO passages VALUES('/a.pdf', 'a2', 1, 'paragraph', 'Model', 2, " +
              "'not embedded yet', NULL, NULL)")
      // db.version writes SQLite's user_version.
      db.version = 1
    }

    val store = SqlitePassageStore(app, name)
    try {
      // Searching with a1's own vector must return a1, with its page intact.
      val found = store.nearest(vector, "m", null, limit = 1).singleOrNull()
      val kept =
          store.counts("m") == PassageStore.Counts(papers = 1, passages = 2, embedded = 1) &&
              store.pending("m", 10).map { it.text } == listOf("not embedded yet") &&
              found?.blockId == "a1" && found?.page == 2
      check("a schema 1 store keeps its vectors", kept, "${store.counts("m")} ${found?.blockId}")
    } finally {
      store.clear()
    }
  }

  // ---- Multilingual ---------------------------------------------------------------------------
  //
  // Skipped where the model file is not on the device.

  private fun multilingual(app: Context, check: (String, Boolean, String) -> Unit) {
    val file = MultilingualEmbedding.file(app)
    val built = LlamaRuntime.canEmbed
    val memoryMb = MultilingualEmbedding.totalMemory(app) / 1_000_000
    Log.i(
        TAG,
        "multilingual: engine $built, file ${file.isFile}, memory ${memoryMb} MB " +
            "(floor 5000 MB)")
    // A missing model file is not a failure: the step logs its state and stops.
    if (!file.isFile) return

    // Under the memory floor the model is never loaded.
    check(
        "the model is not loaded under the memory floor",
        MultilingualEmbedding.enoughMemory(app) || MultilingualEmbedding.embedder(app) == null,
        "")
    if (!MultilingualEmbedding.enoughMemory(app)) return

    check("the engine speaks API 3", LlamaRuntime.canEmbed, "")
    val embedder = MultilingualEmbedding.embedder(app)
    check("the multilingual model is usable", embedder != null, "")
    if (embedder == null) return

    // Three English paragraphs and one in Japanese.
    val passages = listOf(
        "We introduce Adam, an algorithm for first-order gradient-based optimization of stochastic " +
            "objective functions, based on adaptive estimates of lower-order moments.",
        "Surgical sepsis complicated by acute kidney injury is associated with high mortality, and " +
            "early risk stratification remains challenging.",
        "Hydrogels are three-dimensional networks that absorb large amounts of water and can " +
            "release active compounds in a controlled manner.",
        "生成AIを教育に活用することに肯定的な教職員は89%に上ったが、理解不足や負担感を理由に消極的な教職員も少なくなかった。")
    // Notes in another language than the paragraph they point to, with that paragraph's index.
    val notes = listOf(
        "勾配とその二乗の移動平均からパラメータごとの学習率を決めている。" to 0,
        "由白蛋白和淋巴细胞计算的营养状况可以预测外科脓毒症患者的死亡。" to 1,
        "Most school staff were positive about using generative AI, but some held back for lack of understanding." to 3)

    val t0 = SystemClock.elapsedRealtime()
    val vectors = embedder.embed(passages)
    val coldMs = SystemClock.elapsedRealtime() - t0

    // Every vector, passage or note, is of unit length and 1024 dimensions.
    val queries = embedder.embed(notes.map { it.first })
    check(
        "unit vectors of ${vectors.first().size} dimensions",
        (vectors + queries).all { abs(VectorMath.dot(it, it) - 1f) < 1e-3f } && vectors.first().size == 1024,
        "")

    // Each note must rank its own paragraph first.
    for ((j, note) in notes.withIndex()) {
      val scores = vectors.map { VectorMath.dot(queries[j], it) }
      // Passage 2 has no note and stays only as a distractor.
      val hit = scores.indices.maxBy { scores[it] }
      check(
          "a note finds its paragraph across languages (${note.first.take(12)}…)",
          hit == note.second,
          scores.joinToString { fmt(it, 3) })
    }

    // The same passage alone and inside a batch is nearly the same vector.
    val alone = embedder.embed(listOf(passages[2])).single()
    // Allows 1e-3 here, looser than the 1e-6 used for the ONNX model.
    check(
        "the same vector alone and in a group",
        abs(VectorMath.dot(alone, vectors[2]) - 1f) < 1e-3f,
        fmt(VectorMath.dot(alone, vectors[2]), 5))

    // Throughput, after the first call.
    val paragraphs = (0 until 16).map {
      "Paragraph $it. ${"We evaluate the model on eleven natural language processing tasks and report the results. ".repeat(4)}"
    }
    val t1 = SystemClock.elapsedRealtime()
    embedder.embed(paragraphs)
    // Milliseconds over 1000f give seconds as a Float, which fmt takes directly.
    val warmSeconds = (SystemClock.elapsedRealtime() - t1) / 1000f
    Log.i(
        TAG,
        "bench: multilingual load + first ${passages.size} in $coldMs ms, " +
            "${fmt(paragraphs.size / warmSeconds, 2)} paragraphs/s (${paragraphs.size} of " +
            "~${paragraphs.first().length} chars, ${Runtime.getRuntime().availableProcessors()} cores)")

    MultilingualEmbedding.release()
  }

  // ---- Fixtures -------------------------------------------------------------------------------

  /** A deterministic unit vector of eight dimensions, without running the model. */
  private fun unitVector(seed: Int): FloatArray =
      VectorMath.normalize(FloatArray(8) { i -> ((seed * 31 + i * 17) % 13 - 6).toFloat() })

  /**
   * Locale.ROOT keeps '.' as the decimal separator whatever the device locale.
   */
  private fun fmt(value: Float, decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", value)
}
