/*
 * Seeds a scan-folder set with two albums and runs a full reconcile on a second thread. The scan
 * is cancelled while that thread is blocked on the media library's monitor. The test then expects
 * the refreshed time to still be 0, and a later full pass on the test thread to set it.
 * ApplicationState, NotificationCenter and MediaLibrary are set up before any scan work starts.
 */
package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import app.media4.NotificationCenter;
import app.media4.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaScanFoldersTest {

    /** A full pass cancelled midway (as a newer scan does) leaves its albums to the next full pass over them. */
    @Test
    public void aFullPassAfterACancelledOneReconciles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationState.getInstance().setApplication(app);
        NotificationCenter.acquire();
        MediaLibrary.acquire(app);
        MediaScanFolders folders = new MediaScanFolders("local", app.getFilesDir());
        folders.reset();
        for (String name : new String[]{"Camera", "Screenshots"}) {
            AlbumGroup album = new AlbumGroup();
            album.setPersistentID(name);
            album.setLastModificationDate(new Date(1000));
            folders.mediaItemGroupsByName.put(name, album);
        }

        Thread pass = new Thread(() -> {
            try {
                // The cancelled pass is expected to end with AbortedException, which is swallowed
                // so the thread ends quietly.
                folders.reconcileFull();
            } catch (AbortedException expected) {
            }
        });
        // the pass waits for the library while the scan is cancelled
        synchronized (MediaLibrary.getInstance()) {
            pass.start();
            // Waiting until the pass is BLOCKED on this monitor makes cancel happen after the pass
            // has started but before it can take the library.
            while (pass.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            folders.cancel();
        }
        pass.join();
        // A stored value of 0 means the cancelled pass recorded no completed refresh.
        assertEquals(0, PreferenceStore.getLong2("medialibrary.refreshed", 0));

        folders.reconcileFull();
        assertNotEquals(0, PreferenceStore.getLong2("medialibrary.refreshed", 0));
    }
}
