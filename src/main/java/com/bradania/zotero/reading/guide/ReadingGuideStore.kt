package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * The durable store of per-paper [ReadingGuide.State]s: ONE JSON file for the
 * whole library, cached in memory, with one shared read-modify-write cell
 * ([update]) so concurrent producers accumulate through the current persisted
 * value instead of overwriting each other. Listeners added with [addListener]
 * are told the paper key after each changing write, and [roleTags] derives the
 * `bradania-role:` tags from the persisted state.
 */
class ReadingGuideStore(
    private val file: File,
) {

    /**
     * Guards the cache and every file write, so writes reach the file in the order the cache
     * changed.
     */
    private val lock = Any()
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners while being called.
     * Adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()

    /**
     * The in-memory cache, loaded once on the first access and kept in lockstep
     * with the file by [update].
     */
    private var cache: MutableMap<String, ReadingGuide.State>? = null

    /** The persisted state, or null when none exists for [paperKey]. */
    fun state(paperKey: String): ReadingGuide.State? = synchronized(lock) { loaded()[paperKey] }

    /** A snapshot of the whole persisted map. */
    fun all(): Map<String, ReadingGuide.State> = synchronized(lock) { loaded().toMap() }

    /**
     * Read-modify-write ONE paper's state through the shared cache. [change]
     * derives the next state FROM the current one (a default state when the paper
     * has none); returning null or an equal state changes nothing. A change is
     * written with the full map, trimmed to the [CAPACITY] most recently updated
     * papers, and then reported to the listeners. Returns the state the paper
     * holds after the call, changed or not.
     */
    fun update(paperKey: String, change: (ReadingGuide.State) -> ReadingGuide.State?): ReadingGuide.State {
        var changed = false
        val state = synchronized(lock) {
            val papers = loaded()
            // [change] always receives a state; a paper with none gets a fresh default.
            val before = papers[paperKey] ?: ReadingGuide.State()
            val next = change(before)
            // No write and no listener call when nothing changed.
            if (next == null || next == before) {
                before
            } else {
                papers[paperKey] = next
                // With CAPACITY 500, a 501st paper keeps the 500 with the latest updatedAt and
                // drops one.
                if (papers.size > CAPACITY) {
                    val keep = papers.entries
                        .sortedByDescending { it.value.updatedAt }
                        .take(CAPACITY)
                        .map { it.key }
                        .toSet()
                    // Removing keys through the key set removes them from the cached map itself.
                    papers.keys.retainAll(keep)
                }
                if (papers === cache) write(papers)
                changed = true
                next
            }
        }
        // Listeners run after the lock is released, so a slow listener does not hold up other
        // threads reading or writing the store.
        if (changed) {
            for (listener in listeners) {
                // A failing listener must not stop the others.
                runCatching { listener(paperKey) }
            }
        }
        return state
    }

    /**
     * Read-modify-write that ALSO describes how the state moved: [change]
     * receives the current persisted state and returns the next state plus its
     * events. Returns the resulting state with the events of the last evaluation.
     */
    fun change(
        paperKey: String,
        change: (ReadingGuide.State) -> ReadingGuide.Change,
    ): ReadingGuide.Change {
        var last: ReadingGuide.Change? = null
        val next = update(paperKey) { before ->
            val result = change(before)
            last = result
            result.state
        }
        // Events are returned even when the resulting state equals the one before.
        return ReadingGuide.Change(next, last?.events ?: emptyList())
    }

    /**
     * Register [listener] to be called with the paper key whenever that paper's
     * state changed through [update]. It runs synchronously on the writer's
     * thread, after the write; pair with [removeListener].
     */
    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * The `bradania-role:*` tags for the paper's resolved anchors — annotation id →
     * tag, derived from this store. Empty when the paper has no state.
     */
    fun roleTags(paperKey: String): Map<String, String> {
        val state = state(paperKey) ?: return emptyMap()
        val tags = LinkedHashMap<String, String>()
        for (field in PaperCardField.entries) {
            val found = state.found[field.key] ?: continue
            tags[found.annotationID] = ReadingGuide.roleTag(field)
        }
        return tags
    }

    private fun loaded(): MutableMap<String, ReadingGuide.State> = cache ?: run {
        val bytes = try {
            if (file.isFile) file.readBytes() else null
        } catch (e: Throwable) {
            // An unreadable file is left in place and not cached, so a later access reads it again.
            return mutableMapOf()
        }
        val decoded = try {
            // A file that does not decode is set aside with its bytes and the store starts empty;
            // the next write replaces it.
            bytes?.let { b -> runCatching { decode(b) }.getOrNull().also { map -> if (map == null) AtomicFiles.setAside(file, b) } }
        } catch (e: Throwable) {
            null
        }
        val map = decoded ?: mutableMapOf()
        // Cached even when the file did not decode, so it is never re-read during this instance's
        // life.
        cache = map
        map
    }

    private fun write(papers: Map<String, ReadingGuide.State>) {
        try {
            // The `guide` directory may not exist before the first write.
            file.parentFile?.mkdirs()
            // On failure the file lags the cache until a later write succeeds. Every write carries
            // the full map, so the file then catches up.
            AtomicFiles.write(file, encode(papers))
        } catch (e: Throwable) {
            // A failed write is ignored; the in-memory cache keeps the update.
        }
    }

    companion object {
        /** Most papers kept; past it, the least-recently-updated fall off. */
        const val CAPACITY = 500

        const val SCHEMA = 1

        /** The process-wide shared store, or null until one is set. */
        @Volatile
        var shared: ReadingGuideStore? = null

        /** The store's file under [filesDir]. */
        fun fileUnder(filesDir: File): File = File(File(filesDir, "guide"), "reading-guide.json")

        /** The encoded store — KEY-SORTED, so the same map always produces the
         *  same bytes. */
        fun encode(papers: Map<String, ReadingGuide.State>): ByteArray {
            val root = JSONObject().put("schema", SCHEMA)
            val entries = JSONObject().apply {
                for ((key, value) in papers) {
                    put(key, value.toJson())
                }
            }
            // Sorted output makes an unchanged map produce byte-identical files.
            return sortedText(root.put("papers", entries)).toByteArray(Charsets.UTF_8)
        }

        /** The map, or null when the bytes are not a JSON object (the caller
         *  sets the file aside). A missing `papers` object decodes as empty. */
        fun decode(bytes: ByteArray): MutableMap<String, ReadingGuide.State>? {
            val parsed = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull() ?: return null
            // Valid JSON without `papers` is an empty store, not a file to set aside.
            val papers = parsed.optJSONObject("papers") ?: return LinkedHashMap()
            val map = LinkedHashMap<String, ReadingGuide.State>()
            for (key in papers.keys()) {
                // Entries that are not JSON objects are skipped.
                papers.optJSONObject(key)?.let { entry -> map[key] = ReadingGuide.State.fromJson(entry) }
            }
            return map
        }

        /** JSON text of [value] with object keys in sorted order. */
        fun sortedText(value: Any?): String = when {
            // JSONObject.NULL must be caught here, or it would be quoted as a string by the
            // fallback branch.
            value == null || value == JSONObject.NULL -> "null"
            value is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
                GuideJson.quote(key) + ":" + sortedText(value.opt(key))
            }
            value is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
                sortedText(value.opt(index))
            }
            value is String -> GuideJson.quote(value)
            value is Boolean -> value.toString()
            value is Number -> JSONObject.numberToString(value)
            else -> GuideJson.quote(value.toString())
        }
    }
}
