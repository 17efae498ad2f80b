/*
 * Checks SqliteTable round trips in a Robolectric database file test.db. A record is inserted,
 * updated, read back through a filter made by newChangeFor on its key, and deleted. A key
 * containing single quotes is also stored and then found by that key. The table is opened before
 * any record is made or queried, and each cursor is closed after use.
 */
package sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteTableTest {

    @Test
    public void insertedRecordGetsItsKeyAndReadsBackUpdatedThenGone() throws Exception {
        // Columns are _id, name and size; the int array holds 1 where the column is set with
        // setLong and 0 where it is set with setString, matching the calls below.
        SqliteTable table = new SqliteTable(ApplicationProvider.getApplicationContext(), "test.db",
                "items", new String[] {"_id", "name", "size"}, new int[] {1, 0, 1}, 0);
        table.open();
        Record rec = table.newRecord();
        rec.setString(1, "a.jpg");
        rec.setLong(2, 42L);
        table.insertRecord(rec);
        // insertRecord fills in the key of a record made with newRecord.
        assertNotNull(rec.getKey());

        rec.setString(1, "b.jpg");
        table.updateRecord(rec);
        Cursor2 cursor = table.queryFiltered(table.newChangeFor(rec.getKey()));
        Record read = cursor.nextElement();
        assertEquals("b.jpg", read.getString(1));
        assertEquals(42L, read.getLong(2));
        // Exactly one row matches the key, and it carries the updated name and the unchanged size.
        assertFalse(cursor.hasMoreElements());
        cursor.close();

        table.delete(rec.getKey());
        assertEquals(0, table.count());
    }

    @Test
    public void recordWithQuoteInItsKeyIsFoundByKey() throws Exception {
        SqliteTable table = new SqliteTable(ApplicationProvider.getApplicationContext(), "test.db",
                "names", new String[] {"_id", "size"}, new int[] {0, 1}, 0);
        table.open();
        // The key's single quotes have to survive both the insert and the key filter for the
        // lookup below to find the row.
        Record rec = table.newRecordForKey("Rock 'n' roll.mp3");
        rec.setLong(1, 7L);
        table.insertRecord(rec);

        Cursor2 cursor = table.queryFiltered(table.newChangeFor("Rock 'n' roll.mp3"));
        assertEquals(7L, cursor.nextElement().getLong(1));
        cursor.close();
    }
}
