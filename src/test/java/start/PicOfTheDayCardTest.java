/*
 * Stores a generated JPEG on the test server for a fresh account and syncs the app's main screen.
 * It then opens the second bottom tab and waits for the picture-of-the-day card to become
 * clickable. Tapping the card must open the previewer with a decoded image. Its share menu item
 * must start a chooser wrapping an ACTION_SEND whose text is a share link on the local test
 * server.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AlveLinItemPreviewerScreen;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import server.ProductServer;

/**
 * Picture of the day: the server's picture of the day shows as a card on the Highlights
 * tab; tapping it opens the previewer with the picture, and "share via" from its menu
 * (FamilyHubMenuController's) sends a server link to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PicOfTheDayCardTest {

    @Test
    public void theCardOpensThePictureOfTheDayWhichIsShared() throws Exception {
        // The account and its stored picture are made on the server before the app signs in, so
        // the later sync has a picture to fetch.
        ProductServer.Account kim = ProductServer.start().addAccount("kim", "secret");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // TYPE_INT_RGB matters because ImageIO's JPEG writer cannot encode an alpha channel. A new
        // BufferedImage has all pixels zero, so this is a plain black 64 by 48 picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        MediaSyncTest.storeOnServer(ProductServer.start().openSession(kim), "sunset.jpg", jpeg.toByteArray());
        Activity main = MediaSyncTest.syncedMainScreen("kim", "secret");

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // The tab is picked by menu position, index 1 being the second item, so reordering the
        // bottom menu changes which tab this opens.
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        View card = Ui.await(() -> {
            ViewGroup cover = main.findViewById(R.id.pic_of_the_day_cover);
            // The cover is null until the tab's layout is inflated, and may exist while hidden;
            // either case makes the lambda return null so the wait goes on.
            if (cover == null || !cover.isShown()) {
                return null;
            }
            // This relies on the cover's first child being a ViewGroup whose first child is the
            // thumbnail; another nesting makes the cast fail or picks the wrong view.
            View thumbnail = ((ViewGroup) cover.getChildAt(0)).getChildAt(0);
            // A click before the listener is attached would do nothing, so the card counts as
            // ready only once it has one.
            return thumbnail.hasOnClickListeners() ? thumbnail : null;
        });
        card.performClick();
        Activity preview = LabelsTest.follow(main);
        assertEquals(AlveLinItemPreviewerScreen.class, preview.getClass());
        GallavioSubsamplingScaleImageView image = preview.findViewById(R.id.openitem_image);
        // The result is discarded; this only waits until the view holds a decoded image before the
        // menu is used.
        Ui.await(() -> image.hasImage() ? image : null);

        // clickMenuItem returns whether the activity handled the item, so false here means the
        // share entry was missing or ignored.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_share_via));
        Intent shared = Ui.await(() -> {
            // Each getNextStartedActivity call removes that intent from the queue, so any
            // non-chooser starts before the chooser are consumed and skipped.
            Intent next = shadowOf(preview.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        Intent send = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        // In the regex that follows, the port may be any digits and the share id any run of hex
        // digits and hyphens.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The server made a link to the picture; the user sends that link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .matches("http://localhost:\\d+/share/[-0-9a-f]+"));
    }
}
