/*
 * Checks PhotoBatchLedger against the app's Room database. save() stores a batch record as rows in
 * the app settings table, one row per item under a key prefix built from user and request, and
 * load() gives the whole record back to a new ledger instance. The tests cover rows dropped by a
 * new request or a shorter save, a missing item row, an item the user edited, and a conflict
 * without a draft.
 */
package com.soltevik.echotime.ui

import androidx.test.core.app.ApplicationProvider
import com.soltevik.echotime.data.database.EchoTimeDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The batch ledger: records split into item rows, edits kept across saves, damaged records. */
@RunWith(RobolectricTestRunner::class)
class PhotoBatchLedgerTest {
    /**
     * Wiped by clear() before each test, so no rows carry over from another test.
     */
    private val database = EchoTimeDatabase.get(ApplicationProvider.getApplicationContext())

    /**
     * Runs on Dispatchers.IO, since the test thread is the main thread under Robolectric.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Every item gets the draft 草稿 followed by its key, so no draft is blank unless a test changes
     * it.
     */
    private fun record(requestId: String, vararg items: Pair<String, String>, continuous: Boolean = true) = JSONObject()
        .put("userId", "u1").put("deviceId", "d1").put("requestId", requestId).put("continuous", continuous)
        .put("items", JSONArray(items.map { (key, state) -> JSONObject().put("key", key).put("state", state).put("draft", "草稿$key") }))

    /**
     * Reduces a loaded record to key and state pairs; a null record fails the non-null assertion.
     */
    private fun states(record: JSONObject?) = record!!.getJSONArray("items").objects().map { it.getString("key") to it.getString("state") }

    @Before
    fun clear() = io { database.clearAllTables() }

    @Test
    fun aContinuousRecordIsStoredInRowsAndReadBackWholeByANewLedger() {
        io { PhotoBatchLedger(database, false).save(record("r1", "a" to "saved", "b" to "waiting", "c" to "ready")) }
        // The range from the prefix to the prefix plus ~ covers the item rows of request r1; three
        // items give three rows.
        assertEquals(3, io { database.appSettingDao().range("photo_batch_v1:u1:items:r1:", "photo_batch_v1:u1:items:r1:~") }.size)
        // Loaded by a new ledger, so the record must come from the rows, not from memory.
        assertEquals(listOf("a" to "saved", "b" to "waiting", "c" to "ready"), states(io { PhotoBatchLedger(database, false).load("u1") }))
        // The review keeps its own record.
        assertEquals(null, io { PhotoBatchLedger(database, true).load("u1") })
        // A new request drops the rows of the one it replaces.
        io { PhotoBatchLedger(database, false).save(record("r2", "d" to "pending", continuous = false)) }
        assertTrue(io { database.appSettingDao().range("photo_batch_v1:u1:items:r1:", "photo_batch_v1:u1:items:r1:~") }.isEmpty())
        assertEquals(listOf("d" to "pending"), states(io { PhotoBatchLedger(database, false).load("u1") }))
    }

    @Test
    fun aMissingItemRowMakesTheRecordUnreadable() {
        io { PhotoBatchLedger(database, false).save(record("r1", "a" to "saved", "b" to "saved")) }
        // The key of one of r1's two item rows; deleting the range from it to it plus ~ removes
        // that row alone.
        val row = "photo_batch_v1:u1:items:r1:0000000001"
        io { database.appSettingDao().deleteRange(row, "$row~") }
        val error = assertThrows(IllegalStateException::class.java) { io { PhotoBatchLedger(database, false).load("u1") } }
        // load() throws an IllegalStateException with this message instead of returning a partial
        // record.
        assertEquals("本地识别记录不完整，请稍后重试。", error.message)
    }

    @Test
    fun aContinuousSaveWithFewerItemsLeavesNoRowsBehind() {
        val ledger = PhotoBatchLedger(database, false)
        io { ledger.save(record("r1", "a" to "saved", "b" to "saved", "c" to "waiting")) }
        io { ledger.save(record("r1", "a" to "saved", "b" to "saved")) }
        // Only a and b are read back; the row for c written by the first save is gone.
        assertEquals(listOf("a" to "saved", "b" to "saved"), states(io { PhotoBatchLedger(database, false).load("u1") }))
    }

    @Test
    fun aNoteTheUserEditedStaysSavedWhenTheSameRequestIsSavedAgain() {
        val ledger = PhotoBatchLedger(database, false)
        io { ledger.save(record("r1", "a" to "ready", "b" to "ready").also { it.getJSONArray("items").getJSONObject(0).put("userEdited", true) }) }
        // The run saves the request again from its own copy, which knows nothing of the edit.
        io { ledger.save(record("r1", "a" to "conflict", "b" to "conflict")) }
        val loaded = io { PhotoBatchLedger(database, false).load("u1") }
        // Item a was saved with userEdited set. The second save's conflict is kept for b, but a is
        // read back as saved with its flag still set.
        assertEquals(listOf("a" to "saved", "b" to "conflict"), states(loaded))
        assertTrue(loaded!!.getJSONArray("items").getJSONObject(0).optBoolean("userEdited"))
    }

    @Test
    fun aConflictWithoutADraftIsReadAsFailed() {
        val stored = record("r1", "a" to "conflict", "b" to "conflict", continuous = false)
        stored.getJSONArray("items").getJSONObject(1).put("draft", " ")
        io { PhotoBatchLedger(database, false).save(stored) }
        // Item b's draft is blank, so its conflict is read as failed, while a keeps the draft 草稿a
        // and stays a conflict.
        assertEquals(listOf("a" to "conflict", "b" to "failed"), states(io { PhotoBatchLedger(database, false).load("u1") }))
    }
}
