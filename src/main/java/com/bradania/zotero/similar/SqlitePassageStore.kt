/*
 * Keeps papers, their passages and per-model passage embeddings in one SQLite database, and
 * answers nearest-passage queries over them. Database access goes through db(), which opens the
 * file again through a new PassageDbHelper whenever the file is missing. Read-only methods return
 * empty results instead when there is no file. replacePaper writes a paper's passages, pending
 * lists passages that still lack a vector for a model, and storeVectors attaches embeddings to
 * those passages by rowid, so pending comes before storeVectors. nearest and nearestToAny score
 * the vectors in one scan, then read passage rows only for the hits they keep.
 */
package com.bradania.zotero.similar

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bradania.zotero.zotero.AccountStore
import java.io.File

/**
 * The passage index in SQLite: papers, their passages, and the passages'
 * embeddings in a separate `vectors` table keyed by passage and model.
 *
 * Ranking keeps only the top [limit] hits while scanning the vectors, then
 * reads the passage rows for those hits alone.
 *
 * The helper is replaced whenever the database file has gone missing, so a
 * file deleted by [clear] is opened fresh on the next access.
 */
class SqlitePassageStore(
    context: Context,
    private val dbName: String,
) : PassageStore {

    private val appContext = context.applicationContext
    /**
     * Null until the first db() call and again after close or clear; db(), close and clear are all
     * synchronized on this store when they change it.
     */
    private var helper: SQLiteOpenHelper? = null

    @Synchronized
    private fun db(): SQLiteDatabase {
        // The helper is reused only while the file still exists, so a file deleted by clear or
        // from outside is never served by the old helper.
        helper?.let { if (dbFile.isFile) return it.writableDatabase }
        helper?.close()
        // Opening the new helper creates the schema or migrates it, as PassageDbHelper decides
        // from the stored version.
        return newHelper().also { helper = it }.writableDatabase
    }

    private fun newHelper() = PassageDbHelper(appContext, dbName)

    /**
     * Commits only when block returns normally; if it throws, endTransaction rolls back everything
     * the block wrote.
     */
    private fun <T> write(block: (SQLiteDatabase) -> T): T {
        val db = db()
        db.beginTransactionNonExclusive()
        try {
            val result = block(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Resolved again on each access, so file checks always see the current state on disk.
     */
    private val dbFile get() = appContext.getDatabasePath(dbName)

    override fun stamps(): Map<String, String> {
        // Checking the file first keeps a plain read from creating an empty database.
        if (!dbFile.isFile) return emptyMap()
        return db().rawQuery("SELECT path, stamp FROM papers", null).use { c ->
            buildMap {
                while (c.moveToNext()) put(c.getString(0), c.getString(1))
            }
        }
    }

    override fun removePapers(paths: Collection<String>) {
        if (paths.isEmpty()) return
        val db = db()
        db.beginTransactionNonExclusive()
        try {
            // Batching caps each statement at 500 bound parameters, under SQLite's limit on
            // parameters per statement; for example, 1200 paths run as batches of 500, 500 and
            // 200. All batches share one transaction, so a failure removes nothing.
            for (paperBatch in paths.chunked(500)) {
                val placeholders = paperBatch.joinToString(",") { "?" }
                val args = paperBatch.toTypedArray()
                // Vectors, then passages, then the paper row are deleted for the same paths, so no
                // vector or passage outlives its paper.
                db.delete("vectors", "path IN ($placeholders)", args)
                db.delete("passages", "path IN ($placeholders)", args)
                db.delete("papers", "path IN ($placeholders)", args)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun replacePaper(path: String, stamp: String, passages: List<PassageStore.Passage>) {
        val db = db()
        db.beginTransactionNonExclusive()
        try {
            // Maps block id to text from before the rewrite, so the code can tell below which
            // blocks changed.
            val before = HashMap<String, String>()
            db.rawQuery("SELECT block_id, text FROM passages WHERE path = ?", arrayOf(path)).use { c ->
                while (c.moveToNext()) before[c.getString(0)] = c.getString(1)
            }
            db.delete("passages", "path = ?", arrayOf(path))
            val after = HashMap<String, String>()
            // With the primary key (path, block_id), a block id repeated in passages keeps only
            // its last row, and after keeps that same last text.
            db.compileStatement(
                "INSERT OR REPLACE INTO passages(path, block_id, ordinal, kind, section, page, text) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?)",
            ).use { insert ->
                passages.forEachIndexed { i, p ->
                    insert.clearBindings()
                    insert.bindString(1, path)
                    insert.bindString(2, p.blockId)
                    // The ordinal records the passage's position in the given list.
                    insert.bindLong(3, i.toLong())
                    insert.bindString(4, p.kind)
                    insert.bindString(5, PassageStore.encodePath(p.sectionPath))
                    insert.bindLong(6, p.page.toLong())
                    insert.bindString(7, p.text)
                    insert.executeInsert()
                    after[p.blockId] = p.text
                }
            }
            // Only blocks whose text changed or that disappeared lose their
            // vectors; pending() lists those passages for embedding again.
            val stale = before.filter { (id, text) -> after[id] != text }.keys
            if (stale.isNotEmpty()) {
                db.compileStatement("DELETE FROM vectors WHERE path = ? AND block_id = ?").use { delete ->
                    for (blockId in stale) {
                        delete.bindString(1, path)
                        delete.bindString(2, blockId)
                        delete.executeUpdateDelete()
                    }
                }
            }
            // Writing failed = 0 clears any earlier markFailed entry for this path.
            db.execSQL(
                "INSERT OR REPLACE INTO papers(path, stamp, failed) VALUES(?, ?, 0)",
                arrayOf(path, stamp),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun markFailed(path: String, stamp: String) {
        val db = db()
        db.beginTransactionNonExclusive()
        try {
            // Records the stamp with failed = 1, so stamps() still lists the path, and counts()
            // leaves it out of its paper total.
            db.execSQL(
                "INSERT OR REPLACE INTO papers(path, stamp, failed) VALUES(?, ?, 1)",
                arrayOf(path, stamp),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun pending(model: String, limit: Int): List<PassageStore.Pending> {
        if (!dbFile.isFile) return emptyList()
        // Longest passages come first. A negative limit is coerced to 0, which returns no rows.
        return db().rawQuery(
            "SELECT p.rowid, p.text FROM passages p " +
                "WHERE NOT EXISTS (" +
                "SELECT 1 FROM vectors v WHERE v.path = p.path AND v.block_id = p.block_id AND v.model = ?" +
                ") ORDER BY length(p.text) DESC LIMIT ${limit.coerceAtLeast(0)}",
            arrayOf(model),
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // The passage rowid returned here is the key that storeVectors takes.
                    add(PassageStore.Pending(c.getLong(0), c.getString(1)))
                }
            }
        }
    }

    override fun storeVectors(model: String, vectors: List<Pair<Long, FloatArray>>) {
        if (vectors.isEmpty()) return
        val db = db()
        db.beginTransactionNonExclusive()
        try {
            // Each rowid is turned back into its path and block id. A rowid with no passage row
            // makes the SELECT empty, so that vector is not stored. An existing vector for the
            // same passage and model is replaced.
            db.compileStatement(
                "INSERT OR REPLACE INTO vectors(path, block_id, model, vector) " +
                    "SELECT path, block_id, ?, ? FROM passages WHERE rowid = ?",
            ).use { insert ->
                for ((rowId, vector) in vectors) {
                    insert.bindString(1, model)
                    insert.bindBlob(2, VectorMath.toBytes(vector))
                    insert.bindLong(3, rowId)
                    insert.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun deleteVectors(otherThan: String) {
        if (!dbFile.isFile) return
        val db = db()
        db.beginTransactionNonExclusive()
        try {
            // Keeps only the vectors of the model named by otherThan.
            db.delete("vectors", "model <> ?", arrayOf(otherThan))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun counts(model: String): PassageStore.Counts {
        if (!dbFile.isFile) return PassageStore.Counts(0, 0, 0)
        // One row with three counts: papers not marked failed, all passages, and the vectors
        // stored for model.
        return db().rawQuery(
            "SELECT (SELECT COUNT(*) FROM papers WHERE failed = 0), " +
                "(SELECT COUNT(*) FROM passages), " +
                "(SELECT COUNT(*) FROM vectors WHERE model = ?)",
            arrayOf(model),
        ).use { c ->
            c.moveToFirst()
            PassageStore.Counts(c.getInt(0), c.getInt(1), c.getInt(2))
        }
    }

    override fun nearest(
        query: FloatArray,
        model: String,
        excludePath: String?,
        limit: Int,
    ): List<PassageStore.Hit> {
        // A limit of zero or less returns before the database is opened.
        if (!dbFile.isFile || limit <= 0) return emptyList()
        val db = db()
        // The scan carries only a vector's rowid and its score; rows are read
        // for the kept limit, not the index.
        val top = PassageStore.TopK(limit)
        db.rawQuery(
            "SELECT rowid, vector FROM vectors WHERE model = ? AND path <> ?",
            arrayOf(model, excludePath ?: ""),
        ).use { c ->
            while (c.moveToNext()) {
                if (!c.isNull(1)) top.offer(c.getLong(0), PassageStore.dot(query, c.getBlob(1)))
            }
        }
        // One lookup per kept hit, in the order ranked() gives. mapNotNull drops a hit whose
        // passage row no longer joins, so the result can be shorter than limit.
        return top.ranked().mapNotNull { (rowId, score) ->
            db.rawQuery(
                "SELECT p.path, p.block_id, p.section, p.page, p.text " +
                    "FROM vectors v JOIN passages p ON p.path = v.path AND p.block_id = v.block_id " +
                    "WHERE v.rowid = ?",
                arrayOf(rowId.toString()),
            ).use { c -> if (!c.moveToFirst()) return@mapNotNull null
                PassageStore.Hit(
                    path = c.getString(0),
                    blockId = c.getString(1),
                    sectionPath = PassageStore.decodePath(c.getString(2)),
                    page = c.getInt(3),
                    text = c.getString(4),
                    score = score,
                )
            }
        }
    }

    override fun nearestToAny(
        queries: List<FloatArray>,
        model: String,
        floor: Float,
        limit: Int,
    ): List<PassageStore.NearestToAny> {
        if (!dbFile.isFile || limit <= 0 || queries.isEmpty()) return emptyList()
        val db = db()
        // One pass over the vectors scores every query at once.
        val scan = ThemeSuggestions.Scan(queries, floor, limit)
        // Unlike nearest, no path is left out of this scan.
        db.rawQuery("SELECT rowid, vector FROM vectors WHERE model = ?", arrayOf(model)).use { c ->
            while (c.moveToNext()) {
                if (!c.isNull(1)) scan.offer(c.getLong(0), c.getBlob(1))
            }
        }
        // Each result carries the query recorded by the scan for that vector next to the hit, with
        // the same per-hit lookup as nearest.
        return scan.ranked().mapNotNull { kept ->
            db.rawQuery(
                "SELECT p.path, p.block_id, p.section, p.page, p.text " +
                    "FROM vectors v JOIN passages p ON p.path = v.path AND p.block_id = v.block_id " +
                    "WHERE v.rowid = ?",
                arrayOf(kept.rowId.toString()),
            ).use { c -> if (!c.moveToFirst()) return@mapNotNull null
                PassageStore.NearestToAny(
                    hit = PassageStore.Hit(
                        path = c.getString(0),
                        blockId = c.getString(1),
                        sectionPath = PassageStore.decodePath(c.getString(2)),
                        page = c.getInt(3),
                        text = c.getString(4),
                        score = kept.score,
                    ),
                    query = kept.query,
                )
            }
        }
    }

    /**
     * With write-ahead logging on, recent writes can sit in the -wal file, so the side files are
     * added to the main file. Any file that does not exist counts as 0.
     */
    override fun sizeBytes(): Long = listOf("", "-journal", "-wal", "-shm").sumOf { suffix ->
        File(dbFile.path + suffix).takeIf { it.isFile }?.length() ?: 0L
    }

    /** Closes the database and deletes its file. */
    @Synchronized
    override fun clear() {
        // The handle is closed before the file is deleted, and the next db() call builds a fresh
        // helper and schema.
        close()
        appContext.deleteDatabase(dbName)
    }

    /** Closes the handle only; the next access opens the database again. */
    @Synchronized
    fun close() {
        helper?.close()
        helper = null
    }

    companion object {
        /**
         * Gives one database per profile, named through AccountStore.passageDbName.
         */
        fun forAccount(context: Context, profileId: String) =
            SqlitePassageStore(context, AccountStore.passageDbName(profileId))

        // Shared by onCreate and migrateFrom1.
        internal fun createPassages(table: String) =
            "CREATE TABLE IF NOT EXISTS $table(" +
                "path TEXT NOT NULL, block_id TEXT NOT NULL, ordinal INTEGER NOT NULL, " +
                "kind TEXT NOT NULL, section TEXT NOT NULL, page INTEGER NOT NULL, " +
                "text TEXT NOT NULL, PRIMARY KEY(path, block_id))"

        /**
         * The primary key allows one vector per passage per model, so several models' vectors can
         * coexist until deleteVectors removes the others.
         */
        internal const val CREATE_VECTORS =
            "CREATE TABLE IF NOT EXISTS vectors(" +
                "path TEXT NOT NULL, block_id TEXT NOT NULL, model TEXT NOT NULL, " +
                "vector BLOB NOT NULL, PRIMARY KEY(path, block_id, model))"

        internal const val CREATE_VECTORS_INDEX = "CREATE INDEX IF NOT EXISTS vectors_model ON vectors(model)"

        /**
         * Rebuild a version-1 index under the vector-keyed layout, keeping the
         * vectors already stored on its passage rows.
         */
        internal fun migrateFrom1(db: SQLiteDatabase) {
            // Vectors are copied out of the old passages table, which still holds model and vector
            // columns, before that table is dropped. Reversing the order would lose every stored
            // embedding.
            db.execSQL(CREATE_VECTORS)
            db.execSQL(
                "INSERT OR REPLACE INTO vectors(path, block_id, model, vector) " +
                    "SELECT path, block_id, model, vector FROM passages WHERE model IS NOT NULL AND vector IS NOT NULL",
            )
            // SQLite cannot drop columns in place here, so the text columns go into a new table
            // that then takes the old name.
            db.execSQL(createPassages("passages_v2"))
            db.execSQL(
                "INSERT INTO passages_v2(path, block_id, ordinal, kind, section, page, text) " +
                    "SELECT path, block_id, ordinal, kind, section, page, text FROM passages",
            )
            db.execSQL("DROP TABLE passages")
            db.execSQL("ALTER TABLE passages_v2 RENAME TO passages")
            // The index and schema marker are written last, once the renamed passages table and
            // the vectors table both exist.
            db.execSQL(CREATE_VECTORS_INDEX)
            db.execSQL("INSERT OR REPLACE INTO meta(key, value) VALUES('schema', '2')")
        }
    }
}
