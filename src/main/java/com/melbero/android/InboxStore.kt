/*
 * Keeps each profile's messages in one SQLite table keyed by (profile, id). cursor reports the
 * highest stored id, save inserts a fetched batch, recent lists message headers, open fetches a
 * single message and marks it read, and unread summarises the unread messages in an id range for
 * notifications. All reads map rows through the same column order, which Cursor.message expects.
 */
package com.melbero.android

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class InboxStore(context: Context) : SQLiteOpenHelper(context, "inbox.db", null, 1) {
    /**
     * Write-ahead logging lets readers such as recent and unread run while save holds its write
     * transaction.
     */
    init { setWriteAheadLoggingEnabled(true) }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE messages (
                profile TEXT NOT NULL,
                id INTEGER NOT NULL,
                title TEXT NOT NULL,
                body TEXT NOT NULL,
                source TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                is_read INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (profile, id)
            ) WITHOUT ROWID
        """.trimIndent())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * A profile with no rows makes MAX return NULL, so COALESCE yields 0; stored ids 3 and 7 yield
     * 7.
     */
    fun cursor(profile: String): Long = readableDatabase
        .rawQuery("SELECT COALESCE(MAX(id), 0) FROM messages WHERE profile = ?", arrayOf(profile))
        .use { it.moveToFirst(); it.getLong(0) }

    /**
     * A duplicate (profile, id) makes insertOrThrow throw before setTransactionSuccessful runs, so
     * endTransaction rolls back the whole batch and none of it is stored.
     */
    fun save(profile: String, messages: List<Message>) {
        writableDatabase.run {
            beginTransaction()
            try {
                messages.forEach { message -> insertOrThrow("messages", null, ContentValues().apply {
                    put("profile", profile); put("id", message.id); put("title", message.title)
                    put("body", message.body); put("source", message.source); put("created_at", message.createdAt)
                }) }
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
    }

    /**
     * The body is replaced by an empty string to keep list rows small, while the six-column order
     * still matches Cursor.message. Rows come newest id first.
     */
    fun recent(profile: String, limit: Int): List<Message> = readableDatabase
        .rawQuery("""
            SELECT id, title, '' AS body, source, created_at, is_read FROM messages
            WHERE profile = ? ORDER BY id DESC LIMIT ?
        """.trimIndent(), arrayOf(profile, limit.toString()))
        .use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.message()) } }

    fun open(profile: String, id: Long): Message? {
        val args = arrayOf(profile, id.toString())
        val message = readableDatabase
            .rawQuery("SELECT id, title, body, source, created_at, is_read FROM messages WHERE profile = ? AND id = ?", args)
            .use { if (it.moveToFirst()) it.message() else null }
        // The update runs only for unread rows, and the returned message still shows read = false
        // as it was before opening.
        if (message != null && !message.read)
            writableDatabase.update("messages", ContentValues().apply { put("is_read", 1) }, "profile = ? AND id = ?", args)
        return message
    }

    /**
     * The range is half-open (after, through]. The outer query returns the highest unread id, with
     * the total unread count in column 6. For example, unread ids 5, 8 and 9 with after 4 and
     * through 9 give latest 9 and count 3. No unread rows gives null.
     */
    fun unread(profile: String, after: Long, through: Long) = readableDatabase
        .rawQuery("""
            WITH unread AS (
                SELECT id, title, body, source, created_at, is_read FROM messages
                WHERE profile = ? AND id > ? AND id <= ? AND is_read = 0
            )
            SELECT *, (SELECT COUNT(*) FROM unread) FROM unread ORDER BY id DESC LIMIT 1
        """.trimIndent(), arrayOf(profile, after.toString(), through.toString()))
        .use { if (it.moveToFirst()) Unread(it.message(), it.getInt(6)) else null }

    /**
     * The columns are id, title, body, source, created_at and is_read; any nonzero is_read counts
     * as read.
     */
    private fun Cursor.message() = Message(getLong(0), getString(1), getString(2), getString(3), getLong(4), getInt(5) != 0)

    data class Unread(val latest: Message, val count: Int)
}
