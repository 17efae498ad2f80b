package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidCollectionMediaItemPreview;
import com.gallavio.android.activities.view.CollectionItemPreviewViewPager;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import server.ProductServer;

/** The user opens an album shared with him and taps its second picture: the collection preview shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CollectionItemPreviewTest {

    @Test
    public void aPictureTappedInAnAlbumShowsInTheCollectionPreview() throws Exception {
        ProductServer.Account fay = ProductServer.start().addAccount("fay", "secret");
        String key = ProductServer.start().openSession(fay);
        byte[] picture = ScanDocumentTest.jpeg(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB));
        LabelsTest.saveLabel(key, "Lake trip", "shared_label",
                MediaSyncTest.storeOnServer(key, "lake.jpg", picture),
                MediaSyncTest.storeOnServer(key, "dock.jpg", picture));
        Activity main = MediaSyncTest.syncedMainScreen("fay", "secret");
        Activity preview = tapItem(main, SharedAlbumsTest.shareTab(main, "Lake trip"), 1);
        CollectionItemPreviewViewPager pager = preview.findViewById(R.id.viewpager);
        Ui.await(() -> pager.getAdapter() != null && pager.getChildCount() > 0 ? Boolean.TRUE : null);
        // The user taps Info: the page's panel names the tapped picture.
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_fragment_info));
        menu.performIdentifierAction(R.id.menuid_fragment_info, 0);
        View panel = pager.getCurrentCollectionItemPreviewFragment().getView();
        Ui.await(() -> Ui.withText(panel, "dock.jpg"));
        StartRunner.savePng(preview, new File("target/collection-preview.png"));
        System.out.println("preview: " + preview.getClass().getSimpleName() + " page " + pager.getCurrentItem() + " "
                + StartRunner.visibleTexts(preview));
        assertEquals(AndroidCollectionMediaItemPreview.class, preview.getClass());
        assertEquals(1, pager.getCurrentItem());
    }

    /** In the Share tab the user opens the shared collection and taps its item at the position: returns the preview. */
    static Activity tapItem(Activity main, View collection, int position) throws Exception {
        Ui.clickable(collection).performClick();
        Activity screen = LabelsTest.follow(main);
        System.out.println("collection: " + screen.getClass().getSimpleName() + " " + StartRunner.visibleTexts(screen));
        RecyclerView items = Ui.await(() -> Albums.items(screen));
        Ui.await(() -> {
            RecyclerView.ViewHolder holder = items.findViewHolderForAdapterPosition(position);
            View found = holder == null ? null : Browse.find(holder.itemView, MediaBaseThumbnailView.class);
            return found != null && found.hasOnClickListeners() ? found : null;
        }).performClick();
        return LabelsTest.follow(screen);
    }
}
