package com.bradania.zotero.reading.guide

import java.io.IOException
import org.json.JSONObject

/**
 * A four-slot, most-recently-used cache of [AbbreviationTable]s keyed on the ast's file id, build
 * time and block count.
 */
object AbbreviationIndex {
  private const val CAPACITY = 4
  private val lock = Any()
  private val tables = ArrayList<Pair<Key, AbbreviationTable>>()

  /** The table for this ast, built on a miss and then cached. */
  @Throws(IOException::class)
  fun table(ast: JSONObject): AbbreviationTable {
    val key = Key(ast.optString("fileId"), ast.optString("builtAt"), ast.optJSONArray("blocks")?.length() ?: 0)
    synchronized(lock) {
      tables.firstOrNull { it.first == key }?.let { return it.second }
    }
    // Built outside the lock so a slow build never holds up other lookups. Two callers missing the
    // same key may both build; the removeAll below keeps one entry per key.
    val built = AbbreviationTable.of(ast)
    synchronized(lock) {
      tables.removeAll { it.first == key }
      tables.add(0, key to built)
      // Trims from the tail, so at most CAPACITY tables stay cached.
      while (tables.size > CAPACITY) tables.removeAt(tables.size - 1)
    }
    return built
  }

  /** Drop every cached table. */
  fun clear() = synchronized(lock) { tables.clear() }

  private data class Key(val fileId: String, val builtAt: String, val blocks: Int)
}
