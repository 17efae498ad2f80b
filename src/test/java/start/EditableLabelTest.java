/*
 * Seeds the in-process product server with an account, two stored songs and a label holding only
 * the first one, then drives a synced client through three activities in turn: the music screen,
 * the editable label screen built from the intent its click starts, and the picker built from the
 * intent-for-result that the menu action starts. The picker's result is passed back to the label
 * screen with receiveResult. The test passes once the server's label lists two items.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidEditableLabelView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * The user opens a playlist (a label of songs) from the music screen's labels page, which shows its song on
 * the editable label screen; there the user adds another song with the menu's "Add to"; the server's label holds both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditableLabelTest {

    @Test
    public void aSongAddedToAPlaylistFromItsScreenReachesTheServer() throws Exception {
        ProductServer.Account ivy = ProductServer.start().addAccount("ivy", "secret");
        // The session key lets the test store files and save the label directly on the server
        // before the client signs in and syncs.
        String key = ProductServer.start().openSession(ivy);
        String first = MediaSyncTest.storeOnServer(key, "audio", "first.mp3", "the bytes of first.mp3".getBytes(StandardCharsets.UTF_8));
        MediaSyncTest.storeOnServer(key, "audio", "second.mp3", "the bytes of second.mp3".getBytes(StandardCharsets.UTF_8));
        // The label starts with only the id returned for the first song, so the second song is the
        // one the user adds later.
        LabelsTest.saveLabel(key, "Road trip", "omh", first);
        // Syncing first puts the label and both songs on the device before the music screen opens.
        MediaSyncTest.syncedMainScreen("ivy", "secret");

        Activity music = SignedIn.open(Controller.ScreenID.MUSIC_SCREEN);
        // Page index 1 of the pager is the labels page that lists "Road trip".
        Browse.find(music.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        View playlist = Ui.await(() -> Ui.withText(music.getWindow().getDecorView(), "Road trip"));
        System.out.println("labels page: " + StartRunner.visibleTexts(music));
        Ui.clickable(playlist).performClick();
        // The click only starts the label screen; its intent is read back here and then used to
        // build the activity, so the screen gets the label's extras.
        Intent toLabel = Ui.await(() -> shadowOf(music.getApplication()).getNextStartedActivity());
        assertEquals(AndroidEditableLabelView.class.getName(), toLabel.getComponent().getClassName());
        FragmentActivity label = Robolectric.buildActivity(AndroidEditableLabelView.class, toLabel).setup().get();
        Ui.await(() -> Ui.withText(label.getWindow().getDecorView(), "first"));
        System.out.println("label: " + StartRunner.visibleTexts(label));

        // The menu's "Add to" opens the picker; the user picks the other song and taps done.
        Menu menu = ((Toolbar) label.findViewById(R.id.toolbar)).getMenu();
        // Awaiting the item makes sure the menu is inflated before performIdentifierAction runs.
        System.out.println("label menu: " + Ui.await(() -> menu.findItem(R.id.menu_label_addto)).getTitle() + " of " + menu.size());
        menu.performIdentifierAction(R.id.menu_label_addto, 0);
        // getNextStartedActivityForResult removes each entry it returns, so entries without
        // request code 4 are dropped and polling goes on until the picker's request shows up.
        ShadowActivity.IntentForResult toPicker = Ui.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(label).getNextStartedActivityForResult();
            return next != null && next.requestCode == 4 ? next : null;
        });
        // The picker's class comes from the intent's component, so the test does not depend on
        // which picker activity the label screen chose.
        FragmentActivity picker = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toPicker.intent.getComponent().getClassName()).asSubclass(Activity.class),
                toPicker.intent).setup().get();
        View second = Ui.await(() -> Ui.withText(picker.getWindow().getDecorView(), "second"));
        System.out.println("picker: " + StartRunner.visibleTexts(picker));
        Ui.clickable(second).performClick();
        // The lambda clicks done on every poll until the picker is finishing, which is when its
        // result code and intent have been set.
        Ui.await(() -> shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done)
                && picker.isFinishing() ? Boolean.TRUE : null);
        shadowOf(label).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Two items means the first song plus the one picked; the lambda returns null until the
        // server holds both.
        Ui.await(() -> ClientEndpoints.labelField(ivy, "Road trip", "items").getAsJsonArray().size() == 2 ? Boolean.TRUE : null);
    }
}
