package com.bradania.zotero.translation

import com.bradania.zotero.embedding.LlamaEmbedder
import java.io.File

/**
 * Bridge to the JNI wrapper `bradania_llama`. Two halves: the [available] probe, which loads the
 * native library and checks its API version, and the model/context/decode calls built on top of it.
 *
 * Text crosses the boundary as UTF-8 bytes; everything else works on token ids.
 */
internal object LlamaRuntime {

  /** True when every cpuinfo Features line reports dotprod; false when there is none or on error. */
  private fun cpuHasDotprod(): Boolean =
    runCatching {
      // There is one Features line per core, and every core must report the flag. An empty list
      // gives false, so a file without Features lines never selects the dotprod build.
      val lines = File("/proc/cpuinfo").readLines().filter { it.startsWith("Features") }
      lines.isNotEmpty() && lines.all { ASIMDDP.containsMatchIn(it) }
    }.getOrDefault(false)

  /** Loads the variant the CPU can serve and checks the native API version is at least [MINIMUM_API]. */
  val available: Boolean by lazy {
    // The dotprod build is tried first; if it fails to load, the plain build is tried next.
    val candidates = if (cpuHasDotprod()) listOf("bradania_llama_dp", "bradania_llama") else listOf("bradania_llama")
    // any() stops at the first library that loads, so at most one variant is loaded.
    val loaded = candidates.any { runCatching { System.loadLibrary(it) }.isSuccess }
    // A missing or failing apiVersion symbol throws, and runCatching turns that into false instead
    // of a crash.
    loaded && runCatching { apiVersion() >= MINIMUM_API }.getOrDefault(false)
  }

  /** Whether the loaded native library also offers the embedding calls. */
  private val embeddingApi: Boolean by lazy {
    // This also requires available, so apiVersion is only called after a library has loaded. The
    // library needs version 3 or higher here, against 2 for the rest.
    available && runCatching { apiVersion() >= EMBEDDING_API }.getOrDefault(false)
  }

  /**
   * This is a getter rather than a stored value, because the guard's stopped flag can change after
   * the embedding API check.
   */
  val canEmbed: Boolean get() = embeddingApi && !EmbeddingEngineGuard.stopped

  // Contexts that have already started a computation. Only the first computation on a context goes
  // through the engine guard; later ones call the native side directly.
  private val computed = HashSet<Long>()

  external fun apiVersion(): Int
  external fun backendInit()

  fun fallBack(): Boolean = false

  // ── GGUF model ────────────────────────────────────────────────

  /** Whether the model's chat template emits a thinking block by default. */
  external fun templateHasThinking(model: Long): Boolean

  // Strings cross JNI as UTF-8 bytes rather than the runtime's modified UTF-8.
  private external fun modelLoadUtf8(path: ByteArray, gpuLayers: Int): Long
  external fun modelFree(model: Long)
  external fun vocabCount(model: Long): Int
  external fun modelEmbeddingSize(model: Long): Int
  external fun tokenIsEog(model: Long, token: Int): Boolean
  /** The token's attribute bit mask. */
  external fun tokenAttr(model: Long, token: Int): Int
  external fun tokenToPiece(model: Long, token: Int): ByteArray

  // parseSpecial recognises control tags such as <|im_end|>; without it they tokenise as literal text.
  private external fun tokenizeExUtf8(model: Long, text: ByteArray, addSpecial: Boolean, parseSpecial: Boolean): IntArray

  /** Renders system and user text through the model's chat template; null when that fails. */
  private external fun chatPromptUtf8(model: Long, system: ByteArray, user: ByteArray): ByteArray?

  // ── context ───────────────────────────────────────────────────

  private external fun contextNewNative(model: Long, nCtx: Int, nBatch: Int, nThreads: Int): Long

  /** A context for embedding up to [nSeqMax] sequences, [nUbatch] tokens per micro-batch. */
  private external fun embedContextNewNative(
    model: Long, nCtx: Int, nSeqMax: Int, nUbatch: Int, nThreads: Int,
  ): Long
  private external fun contextFreeNative(ctx: Long)
  external fun memoryClear(ctx: Long)
  private external fun decodeNative(ctx: Long, tokens: IntArray, pos0: Int, logitsLast: Boolean): Int

  /**
   * Embeds the sequences packed one after another in [tokens], their sizes given by [lengths];
   * returns `nEmbd` floats per sequence.
   */
  private external fun embedNative(ctx: Long, tokens: IntArray, lengths: IntArray, nEmbd: Int): FloatArray
  external fun logits(ctx: Long, vocab: Int): FloatArray

  /** Clears a range in the KV cache; true on success. */
  external fun memorySeqRm(ctx: Long, from: Int, to: Int): Boolean

  /** Blocks until the work in flight on this context is finished. */
  external fun synchronize(ctx: Long)

  // ── safety wrappers ───────────────────────────────────────────

  fun modelLoad(path: String, gpuLayers: Int): Long =
    TranslationEngineGuard.guarded("load") {
      modelLoadUtf8(path.toByteArray(Charsets.UTF_8), gpuLayers)
    }

  fun contextNew(model: Long, nCtx: Int, nBatch: Int, nThreads: Int): Long =
    TranslationEngineGuard.guarded("context") { contextNewNative(model, nCtx, nBatch, nThreads) }

  fun contextFree(ctx: Long) {
    // The handle is removed before the native free. If the native side later hands out the same
    // value, that context goes through the guard again.
    synchronized(computed) { computed.remove(ctx) }
    contextFreeNative(ctx)
  }

  fun decode(ctx: Long, tokens: IntArray, pos0: Int, logitsLast: Boolean): Int {
    // The set is a plain HashSet shared by decode, embed and contextFree, so every access locks
    // it. add() returns true only on the first call for this handle.
    val firstRun = synchronized(computed) { computed.add(ctx) }
    // Only the first computation on this context runs through the guard.
    if (!firstRun) return decodeNative(ctx, tokens, pos0, logitsLast)
    return TranslationEngineGuard.guarded("compute") {
      decodeNative(ctx, tokens, pos0, logitsLast)
    }
  }

  // ── safety wrappers · embedding ───────────────────────────────
  //
  // The same wrappers for the embedding engine, behind its own guard.

  @Throws(LlamaEmbedder.Failure::class)
  fun embeddingModelLoad(path: String, gpuLayers: Int): Long =
    EmbeddingEngineGuard.guarded("load") {
      modelLoadUtf8(path.toByteArray(Charsets.UTF_8), gpuLayers)
    }

  @Throws(LlamaEmbedder.Failure::class)
  fun embedContextNew(model: Long, nCtx: Int, nSeqMax: Int, nUbatch: Int, nThreads: Int): Long =
    EmbeddingEngineGuard.guarded("context") {
      embedContextNewNative(model, nCtx, nSeqMax, nUbatch, nThreads)
    }

  @Throws(LlamaEmbedder.Failure::class)
  fun embed(ctx: Long, tokens: IntArray, lengths: IntArray, nEmbd: Int): FloatArray {
    // This set is shared with decode. A context that has already been decoded skips the guard here
    // too.
    val firstRun = synchronized(computed) { computed.add(ctx) }
    if (!firstRun) return embedNative(ctx, tokens, lengths, nEmbd)
    return EmbeddingEngineGuard.guarded("compute") { embedNative(ctx, tokens, lengths, nEmbd) }
  }

  // ── tokenisation helpers ──────────────────────────────────────

  fun tokenizeEx(model: Long, text: String, addSpecial: Boolean, parseSpecial: Boolean): IntArray =
    tokenizeExUtf8(model, text.toByteArray(Charsets.UTF_8), addSpecial, parseSpecial)

  /** The chat-template prompt for [system] and [user], or null when the template fails. */
  fun chatPrompt(model: Long, system: String, user: String): String? {
    // A null from the native side is passed on as null without any decoding.
    val bytes = chatPromptUtf8(
      model, system.toByteArray(Charsets.UTF_8), user.toByteArray(Charsets.UTF_8),
    ) ?: return null
    return String(bytes, Charsets.UTF_8)
  }

  /**
   * Libraries reporting a version below this make available false.
   */
  const val MINIMUM_API = 2

  /** First native API version with the embedding calls. */
  const val EMBEDDING_API = 3

  /** Matches the dotprod feature flag in a cpuinfo Features line. */
  private val ASIMDDP = Regex("\\basimddp\\b")
}
