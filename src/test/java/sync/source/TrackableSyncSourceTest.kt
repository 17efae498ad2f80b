/*
 * Tests TrackableSyncSource through a scripted tracker that logs its calls in order and can fail
 * in beginSync. Mode 200 must begin the tracker with that mode and then read the updated, deleted
 * and added counts. A tracker failure and an unknown mode must each become a SyncException with
 * its own code.
 */
package sync.source

import app.sync.model.SyncItem
import app.sync.model.SyncSourceConfig
import com.gallavio.sync.SyncException
import com.gallavio.sync.client.TrackerException
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.util.Enumeration
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackableSyncSourceTest {

    class Tracker(private val failing: Boolean) : ChangeTracker {
        /**
         * Only beginSync, end and the three counts append here, and the key getters leave no
         * trace, so the order assertion covers the counts alone.
         */
        val calls = mutableListOf<String>()
        private fun keys(vararg k: String): Enumeration<*> = Vector(k.toList()).elements()
        /**
         * The call is logged before the throw, so a failing tracker still records that beginSync
         * was reached.
         */
        override fun beginSync(mode: Int) { calls.add("begin $mode"); if (failing) throw TrackerException("no metadata") }
        override fun end() { calls.add("end") }
        override fun setSource(source: TrackableSyncSource) {}
        override fun isChanged() = true
        override fun hasItem(key: SyncItem) = false
        override fun countAdded(): Int { calls.add("added"); return 3 }
        override fun countUpdated(): Int { calls.add("updated"); return 2 }
        override fun countDeleted(): Int { calls.add("deleted"); return 1 }
        override fun getAddedKeys(): Enumeration<*> = keys("a1", "a2", "a3")
        override fun getUpdatedKeys(): Enumeration<*> = keys("u1", "u2")
        override fun getDeletedKeys(): Enumeration<*> = keys("d1")
        override fun empty() {}
    }

    class Source(tracker: ChangeTracker) : TrackableSyncSource(SyncSourceConfig("photos", "photos", "test"), tracker) {
        override fun getLocalKeys(): Enumeration<*> = Vector<String>().elements()
        override fun deleteKeys(keys: List<String>) {}
    }

    @Test
    fun fastSyncReadsTheTrackerChanges() {
        val tracker = Tracker(failing = false)
        Source(tracker).setSyncMode(200)
        // No "end" appears, so the exact match also requires that setSyncMode does not end the
        // tracker.
        assertEquals(listOf("begin 200", "updated", "deleted", "added"), tracker.calls)
    }

    @Test
    fun trackerFailureAndUnknownModeAreSyncErrors() {
        try {
            Source(Tracker(failing = true)).setSyncMode(200)
            fail()
        } catch (e: SyncException) {
            assertEquals(SyncException.ErrorCode.CLIENT_ERROR, e.code)
        }
        try {
            // This tracker does not fail, so the SERVER_ERROR can only come from mode 999 itself.
            Source(Tracker(failing = false)).setSyncMode(999)
            fail()
        } catch (e: SyncException) {
            assertEquals(SyncException.ErrorCode.SERVER_ERROR, e.code)
        }
    }

    @Test
    fun aTenPercentReserveLetsAnItemInWhileHalfTheStorageIsFree() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        // There are 1000 blocks, with 500 free and 500 available, so half the storage is free; the
        // test passes if reserve returns without throwing.
        ShadowStatFs.registerStats(dir, 1000, 500, 500)
        PercentReserve(10).reserve(4096, dir.path, 0, 0, 0)
    }
}
