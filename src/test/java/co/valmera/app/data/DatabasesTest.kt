/*
 * Opens each Room database by file name, writes a row with raw SQL, closes and reopens it so Room
 * checks the stored schema, then empties it. The last test hands Room a version-1 file whose table
 * lacks a column and expects opening to fail.
 */
package co.valmera.app.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import org.robolectric.RuntimeEnvironment
import co.valmera.app.data.db.chat.MessageAttachmentDatabase
import co.valmera.app.data.db.offlinePlayer.ContentDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabasesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Main-thread queries are allowed because Robolectric runs each test on the main thread.
     */
    private fun <T : RoomDatabase> open(type: Class<T>, name: String): T =
        Room.databaseBuilder(context, type, name).allowMainThreadQueries().build()

    /**
     * A fresh cursor sits before its first row, so moveToFirst must come before getInt.
     */
    private fun count(db: RoomDatabase, table: String): Int =
        db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM `$table`").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun messageAttachmentDatabaseCreatesValidatesAndClears() {
        val db = open(MessageAttachmentDatabase::class.java, "chat.db")
        assertEquals("app.core.main.data.db.chat.MessageAttachmentDao_Impl", db.messageAttachmentDao.javaClass.name)
        val sql = db.openHelper.writableDatabase
        sql.execSQL("INSERT INTO MessageAttachment (id, message_id, local_path) VALUES (?, ?, ?)", arrayOf<Any>(7, "m1", "/files/a.png"))
        sql.query("SELECT message_id, local_path FROM MessageAttachment WHERE id = 7").use {
            it.moveToFirst()
            assertEquals("m1", it.getString(0))
            assertEquals("/files/a.png", it.getString(1))
        }
        db.close()
        // reopened, the schema is validated against the stored one and the row is still there
        val again = open(MessageAttachmentDatabase::class.java, "chat.db")
        assertEquals(1, count(again, "MessageAttachment"))
        // clearAllTables throws on the main thread even with main-thread queries allowed, so it
        // runs on a new thread, and join waits for it before the count.
        Thread { again.clearAllTables() }.apply { start(); join() }
        assertEquals(0, count(again, "MessageAttachment"))
    }

    @Test
    fun contentDatabaseCreatesValidatesAndClears() {
        val db = open(ContentDatabase::class.java, "content.db")
        // Reading the DAO property makes Room build it.
        db.contentDao
        val sql = db.openHelper.writableDatabase
        // is_encrypted and encryption_type are left out of the insert, so the read below checks
        // that they come back as 0.
        sql.execSQL("INSERT INTO ContentItem (id, content_name, storage_used) VALUES (?, ?, ?)", arrayOf<Any>("c1", "Lecture 1", 2048))
        sql.query("SELECT content_name, storage_used, is_encrypted, encryption_type FROM ContentItem WHERE id = 'c1'").use {
            it.moveToFirst()
            assertEquals("Lecture 1", it.getString(0))
            assertEquals(2048, it.getLong(1))
            assertEquals(0, it.getInt(2))
            assertEquals(0, it.getInt(3))
        }
        db.close()
        val again = open(ContentDatabase::class.java, "content.db")
        assertEquals(1, count(again, "ContentItem"))
        Thread { again.clearAllTables() }.apply { start(); join() }
        assertEquals(0, count(again, "ContentItem"))
    }

    @Test
    fun aMigratedTableOfAnotherShapeFailsValidation() {
        context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null).apply {
            // Made by hand at version 1, with a MessageAttachment table that has no local_path
            // column.
            execSQL("CREATE TABLE MessageAttachment (id INTEGER, message_id TEXT, PRIMARY KEY(id))")
            version = 1
            close()
        }
        val db = Room.databaseBuilder(context, MessageAttachmentDatabase::class.java, "old.db")
            .addMigrations(object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {}
            }).allowMainThreadQueries().build()
        // Opening runs the empty migration. Room then compares the unchanged table with the schema
        // it expects and throws, naming the missing column.
        val error = assertThrows(IllegalStateException::class.java) { db.openHelper.writableDatabase }
        assertTrue(error.message!!.contains("local_path"))
    }
}
