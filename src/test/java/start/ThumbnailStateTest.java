package start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.widget.statelayer.ThumbnailState;

import app.thumbnail2.ThumbnailImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.ProductServer;
import server.StartEndpoints;

/**
 * Thumbnail state views: the server takes uploads up to 1 MB and the account holds a 2 MB picture; in the
 * gallery its thumbnail's state view (the layers over the picture) shows the over-size state. A download's blink
 * goes on when a worker thread ends an upload right after starting the download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ThumbnailStateTest {

    @Test
    public void aTooLargePictureShowsItsState() throws Exception {
        StartEndpoints.uploadMaxSizeInMb = "1";
        ProductServer server = ProductServer.start();
        MediaSyncTest.storeOnServer(server.openSession(server.addAccount("tess", "secret")), "big.jpg", new byte[2 * 1024 * 1024]);

        RecyclerView grid = MediaSyncTest.syncedGallery("tess", "secret");
        ThumbnailImageView state = Browse.find(Browse.find(grid, MediaBaseThumbnailView.class), ThumbnailImageView.class);
        assertTrue(Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return state.getStateValue(ThumbnailState.IS_OVERMAXSIZE) ? Boolean.TRUE : null;
        }));
    }

    @Test
    public void aDownloadKeepsBlinkingWhenAnUploadEndsOnAWorker() throws Exception {
        ThumbnailImageView view = new ThumbnailImageView(Robolectric.buildActivity(Activity.class).setup().get());
        Thread worker = new Thread(() -> {
            view.setDownloading(true);
            view.setUploading(false);
        });
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertTrue(view.getStateValue(ThumbnailState.ONGOING));
    }
}
