package com.bradania.zotero.filesync

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.linked.LinkedPathResolver
import com.bradania.zotero.zotero.AccountStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The per-account linked-folder state:
 *
 *  - `base` holds the chosen base folder.
 *  - `rules` holds the learned path translation rules.
 *  - `manual` holds paths linked by hand.
 *  - `files` holds hand-linked file references.
 */
class LinkedFilesStore(private val prefs: SharedPreferences) {

    /**
     * One preferences file per account, named from PREFS and userId.
     */
    constructor(context: Context, userId: String) : this(
        context.getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE),
    )

    /** The chosen base folder, or null when files are not linked to a folder. */
    var base: String?
        get() = prefs.getString(KEY_BASE, null)?.takeIf { it.isNotEmpty() }
        set(value) {
            // A different base drops the rules and hand-made links of the previous one.
            val changed = value != base
            // Setting the same base keeps rules and manual links. Setting "" while no base is
            // stored counts as a change and clears them. Null or empty removes the key, so base
            // then reads null. Hand-linked files survive any base change.
            prefs.edit().apply {
                if (value.isNullOrEmpty()) remove(KEY_BASE) else putString(KEY_BASE, value)
                if (changed) {
                    remove(KEY_RULES)
                    remove(KEY_MANUAL)
                }
            }.apply()
        }

    val rules: List<LinkedPathResolver.Rule>
        get() {
            val raw = prefs.getString(KEY_RULES, null) ?: return emptyList()
            // Unparsable JSON reads as no rules. Entries without a from are skipped, and a missing
            // to becomes "".
            val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
            return (0 until array.length()).mapNotNull { index ->
                val entry = array.optJSONObject(index) ?: return@mapNotNull null
                val from = entry.optString("from").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                LinkedPathResolver.Rule(from, entry.optString("to"))
            }
        }

    /** Remembers a rule unless one with the same `from` exists, keeping the last [MAX_RULES]. */
    fun learn(rule: LinkedPathResolver.Rule) {
        val current = rules
        // A rule whose from already exists is ignored even when its to differs, so the first one
        // learned wins.
        if (current.any { it.from == rule.from }) return
        // The oldest rules drop first: with 50 stored, learning one more keeps the newest 50.
        val bounded = (current + rule).takeLast(MAX_RULES)
        prefs.edit().putString(KEY_RULES, JSONArray(bounded.map {
            JSONObject().put("from", it.from).put("to", it.to)
        }).toString()).apply()
    }

    // ── manual links ──────────────────────────────────────────────────

    fun manual(fileId: String): String? =
        manualLinks().optString(fileId).takeIf { it.isNotEmpty() }

    fun link(fileId: String, path: String) {
        // Replaces any earlier path for this id.
        prefs.edit().putString(KEY_MANUAL, manualLinks().put(fileId, path).toString()).apply()
    }

    fun unlink(fileId: String) {
        val links = manualLinks()
        // An id with no entry writes nothing.
        if (!links.has(fileId)) return
        links.remove(fileId)
        prefs.edit().putString(KEY_MANUAL, links.toString()).apply()
    }

    val manualCount: Int get() = manualLinks().length()

    /**
     * Unparsable manual state reads as empty, and the next link overwrites it.
     */
    private fun manualLinks(): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_MANUAL, null) ?: "{}") }
            .getOrElse { JSONObject() }

    // ── hand-linked files ─────────────────────────────────────────────

    /** The reference stored for a hand-linked file, or null. */
    fun fileLink(fileId: String): String? =
        fileLinks().optString(fileId).takeIf { it.isNotEmpty() }

    fun linkFile(fileId: String, ref: String) {
        prefs.edit().putString(KEY_FILES, fileLinks().put(fileId, ref).toString()).apply()
    }

    /** Removes and returns the reference, or null when there was none. */
    fun unlinkFile(fileId: String): String? {
        val links = fileLinks()
        // An empty stored reference counts as absent, returns null and stays stored.
        val ref = links.optString(fileId).takeIf { it.isNotEmpty() } ?: return null
        links.remove(fileId)
        prefs.edit().putString(KEY_FILES, links.toString()).apply()
        return ref
    }

    /** Every stored file reference. */
    fun allFileLinks(): List<String> {
        val links = fileLinks()
        return links.keys().asSequence()
            .mapNotNull { key -> links.optString(key).takeIf { it.isNotEmpty() } }.toList()
    }

    /**
     * Counts every key, including empty references that fileLink and allFileLinks treat as absent.
     */
    val fileLinkCount: Int get() = fileLinks().length()

    private fun fileLinks(): JSONObject =
        runCatching { JSONObject(prefs.getString(KEY_FILES, null) ?: "{}") }
            .getOrElse { JSONObject() }

    /** Drops all linked-folder state. */
    fun clear() {
        // Wipes the whole per-account file, hand-linked files included, unlike a base change.
        prefs.edit().clear().apply()
    }

    companion object {
        const val PREFS = "linked_files"
        private const val KEY_BASE = "base"
        private const val KEY_RULES = "rules"
        private const val KEY_MANUAL = "manual"
        private const val KEY_FILES = "files"
        const val MAX_RULES = 50
    }
}
