/*
 * Registers an in-memory content provider under the call log authority and runs CallLogRepository
 * against it. The sequence is a first store, then a second store of two calls, then a read back.
 * The second store is expected to replace the first call and to report progress 0, 1, 2: a
 * starting zero, then one step per call.
 */
package com.gallavio.dal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallLogRepositoryTest {

    /** The device call log: rows kept in memory. */
    class FakeCallLog : ContentProvider() {
        private val rows = mutableListOf<ContentValues>()
        private val columns = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.TYPE, CallLog.Calls.NEW)
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Each insert appends the values and returns the URI with the new row count as its last
         * segment, so the first insert gives .../1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = values?.let { rows.add(it); Uri.withAppendedPath(uri, "${rows.size}") }
        /**
         * Delete ignores the selection, clears every row and returns how many there were.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = rows.size.also { rows.clear() }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        /**
         * Query ignores projection, selection and order, returning all rows in insertion order
         * with the five fixed columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    /**
     * Every call built here shares date 1000 and the incoming type; only number and duration vary.
     */
    private fun call(number: String, duration: Long) = CallLogEntry().apply {
        this.number = number; date = 1000L; this.duration = duration; type = CallLog.Calls.INCOMING_TYPE
    }

    @Test
    fun restoreReplacesTheCallLogAndCountsProgress() {
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        val repository = CallLogRepository(ApplicationProvider.getApplicationContext())
        repository.storeAll(listOf(call("111", 5))).blockingLast()

        val progress = repository.storeAll(listOf(call("222", 7), call("333", 9))).toList().blockingGet()
        val calls = repository.observeCallLog().blockingGet()

        assertEquals(listOf(0L, 1L, 2L), progress.map { it.partial })
        assertEquals(listOf("222", "333"), calls.map { it.number })
        assertEquals(9L, calls[1].duration)
    }
}
