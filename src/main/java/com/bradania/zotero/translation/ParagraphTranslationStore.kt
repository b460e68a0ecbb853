/*
 * Caches per-paragraph translation results on disk, one JSON file per content hash, model and
 * language, and writes them on a background thread. save puts the contents in an in-memory pending
 * map and queues a write on one daemon thread shared by every instance. load returns pending
 * contents first. Otherwise it reads the file through decode and deletes any file that fails to
 * parse or validate. flush blocks until the writes queued before it have run. encode stamps
 * version numbers that decode checks, so a file saved under other versions reads as empty.
 */
package com.bradania.zotero.translation

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ParagraphTranslationStore(private val directory: () -> File) {
    data class Contents(
        val entries: Map<String, String>,
        val glossary: String? = null,
        val sources: Map<String, String> = emptyMap(),
        val origins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
        val stops: Map<String, String> = emptyMap(),

        val refused: Map<String, String> = emptyMap(),
        val refusedWith: Map<String, String> = emptyMap(),
        val savedUnderAst: Int = 39
    ) {
        /**
         * Sources, origins, stops and refusedWith are not checked, so contents holding only those
         * still count as empty.
         */
        fun isEmpty(): Boolean = entries.isEmpty() && glossary == null && refused.isEmpty()

        companion object {
            val EMPTY = Contents(emptyMap())
        }
    }

    data class Key(val contentSha1: String, val modelId: String, val language: String) {
        /**
         * For example, Key("ab12", "m", "de") maps to "ab12.m.de.json".
         */
        val fileName: String get() = "$contentSha1.$modelId.$language.json"
    }

    // Contents queued for writing, served to readers until the write has finished.
    private val pending = HashMap<File, Contents>()

    private fun file(key: Key): File = File(directory(), key.fileName)

    fun load(key: Key): Contents {
        val target = file(key)
        // Pending contents take priority because the file on disk may still hold an older version
        // until the queued write finishes.
        synchronized(pending) { pending[target] }?.let { return it }
        val json = if (target.isFile) target else return Contents.EMPTY
        // A read or parse exception, or a null from decode on a key or version mismatch, deletes
        // the file and returns EMPTY.
        return runCatching { decode(JSONObject(json.readText(Charsets.UTF_8)), key) }
            .getOrNull()
            ?: run {
                target.delete()
                Contents.EMPTY
            }
    }

    fun save(key: Key, contents: Contents) {
        val target = file(key)
        // A second save before the first task runs replaces this value, so the earlier task writes
        // the newer contents.
        synchronized(pending) { pending[target] = contents }
        writer.execute {
            // Each task writes whatever is pending when it runs; if an earlier task already wrote
            // and removed the entry, this one does nothing.
            val latest = synchronized(pending) { pending[target] } ?: return@execute
            runCatching { write(target, key, latest) }
            // The identity check keeps a value saved during the write, so load still sees it until
            // its own task writes it.
            synchronized(pending) { if (pending[target] === latest) pending.remove(target) }
        }
    }

    fun flush(timeoutMillis: Long = 10_000) {
        val done = CountDownLatch(1)
        // The executor is single-threaded and runs tasks in order, so this latch opens only after
        // all earlier writes. When the timeout expires, flush returns without any error.
        writer.execute { done.countDown() }
        done.await(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    private fun write(target: File, key: Key, contents: Contents) {
        // A target with no parent directory is silently not written.
        val parent = target.parentFile ?: return
        parent.mkdirs()
        AtomicFiles.writeText(target, encode(key, contents).toString())
    }

    companion object {
        const val NORMALIZER_VERSION = 1
        const val SCHEMA_VERSION = 2
        /**
         * The thread is a daemon, so it does not keep the JVM alive. The hook gives queued writes
         * up to three seconds at shutdown. runCatching covers registration failing when shutdown
         * has already begun.
         */
        private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "bradania-translation-cache").apply { isDaemon = true }
        }.also { executor ->
            runCatching {
                Runtime.getRuntime().addShutdownHook(Thread({
                    executor.shutdown()
                    executor.awaitTermination(3, TimeUnit.SECONDS)
                }, "bradania-translation-cache-flush"))
            }
        }

        /**
         * Takes the first 8 digest bytes as 16 lowercase hex characters; a byte of -1 formats as
         * "ff".
         */
        fun sourceHash(text: String): String = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { "%02x".format(it) }

        /**
         * Glossary, origins, stops and refusal maps are left out when null or empty, and decode
         * reads missing ones as empty.
         */
        internal fun encode(key: Key, contents: Contents, savedAt: Long = System.currentTimeMillis()): JSONObject = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("modelID", key.modelId)
            put("targetLanguage", key.language)
            put("estimatorVersion", 12)
            put("astVersion", contents.savedUnderAst)
            put("normalizerVersion", NORMALIZER_VERSION)
            put("pipelineVersion", 6)
            put("contentSha1", key.contentSha1)
            put("savedAt", savedAt)
            put("entries", JSONObject(contents.entries))
            put("sources", JSONObject(contents.sources))
            contents.glossary?.let { put("glossary", it) }
            if (contents.origins.isNotEmpty()) {
                put("origins", JSONObject().apply {
                    contents.origins.forEach { (hash, origin) ->
                        put(hash, JSONObject().put("model", origin.model)
                            .put("pipeline", origin.pipeline)
                            .put("at", origin.at))
                    }
                })
            }
            if (contents.stops.isNotEmpty()) {
                put("stops", JSONObject(contents.stops))
            }
            if (contents.refused.isNotEmpty()) {
                put("refused", JSONObject(contents.refused))
            }
            if (contents.refusedWith.isNotEmpty()) put("refusedWith", JSONObject(contents.refusedWith))
        }

        internal fun decode(json: JSONObject, key: Key): Contents? {
            // A missing version field reads as -1 and fails its check, so a file missing any of
            // these fields loads as EMPTY and is deleted.
            if (json.optInt("schemaVersion", -1) != SCHEMA_VERSION) return null
            if (json.optString("contentSha1") != key.contentSha1) return null
            if (json.optString("modelID") != key.modelId) return null
            if (json.optString("targetLanguage") != key.language) return null
            if (json.optInt("estimatorVersion", -1) != 12) return null
            if (json.optInt("normalizerVersion", -1) != NORMALIZER_VERSION) return null
            if (json.optInt("pipelineVersion", -1) != 6) return null
            val entries = decodeStrings(json, "entries")
            // A saved empty glossary string comes back as null.
            val glossary = json.optString("glossary").ifEmpty { null }
            val sources = decodeStrings(json, "sources")
            val origins = json.optJSONObject("origins")?.let { obj ->
                obj.keys().asSequence().toList().mapNotNull { hash ->
                    val origin = obj.optJSONObject(hash) ?: return@mapNotNull null
                    hash to TranslationShareAdoption.Origin(
                        origin.optString("model"), origin.optInt("pipeline", 0), origin.optString("at"))
                }.toMap()
            }.orEmpty()
            // A missing astVersion reads as 0, so refusals are dropped while entries and stops are
            // kept. The file's value is carried into savedUnderAst. A file read under 38 is
            // therefore saved again as 38, and its refusals stay dropped.
            val astVersion = json.optInt("astVersion", 0)
            // Refusals are only trusted when saved under AST version 39.
            val currentAst = astVersion == 39
            return Contents(entries, glossary, sources, origins,
                stops = decodeStrings(json, "stops"),
                refused = if (currentAst) decodeStrings(json, "refused") else emptyMap(),
                refusedWith = if (currentAst) decodeStrings(json, "refusedWith") else emptyMap(),
                savedUnderAst = astVersion)
        }

        private fun decodeStrings(json: JSONObject, name: String): Map<String, String> {
            val obj = json.optJSONObject(name) ?: return emptyMap()
            // optString turns non-string values into text, so a stored number 5 becomes "5".
            return obj.keys().asSequence().toList().associateWith { obj.optString(it) }
        }
    }
}
