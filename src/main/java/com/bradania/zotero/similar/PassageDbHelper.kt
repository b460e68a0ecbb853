package com.bradania.zotero.similar

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The schema of the passage index: `papers` remembers what has been read,
 * `passages` carries text without embeddings, `vectors` carries the
 * embeddings on their own, and `meta` records the schema version.
 *
 * A version-1 database is migrated into this layout, keeping its vectors; any
 * other version change drops every table and creates the schema afresh.
 */
internal class PassageDbHelper(
    context: Context,
    name: String,
) : SQLiteOpenHelper(context, name, null, 2) {

    init {
        // With WAL enabled, readers can scan vectors while a write transaction is open.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // In WAL mode, NORMAL keeps the database consistent after a crash, though the last commits
        // may be lost on power failure.
        db.execSQL("PRAGMA synchronous = NORMAL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS papers(" +
                "path TEXT PRIMARY KEY, stamp TEXT NOT NULL, failed INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL(SqlitePassageStore.createPassages("passages"))
        db.execSQL(SqlitePassageStore.CREATE_VECTORS)
        db.execSQL(SqlitePassageStore.CREATE_VECTORS_INDEX)
        db.execSQL("INSERT OR REPLACE INTO meta(key, value) VALUES('schema', '2')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the exact step from 1 to 2 keeps data. Every other upgrade rebuilds from empty.
        if (oldVersion == 1 && newVersion == 2) {
            SqlitePassageStore.migrateFrom1(db)
        } else {
            rebuild(db)
        }
    }

    /**
     * A downgrade also discards every table rather than failing to open.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = rebuild(db)

    /** Drops every table and creates the schema afresh. */
    private fun rebuild(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS vectors")
        db.execSQL("DROP TABLE IF EXISTS passages")
        db.execSQL("DROP TABLE IF EXISTS papers")
        db.execSQL("DROP TABLE IF EXISTS meta")
        // onCreate recreates all four tables and records schema 2.
        onCreate(db)
    }
}
