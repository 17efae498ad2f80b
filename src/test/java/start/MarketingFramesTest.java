/*
 * Runs under the mcc020 resource qualifier. It logs in, switches to the second tab and waits for a
 * shown "Frames" card, then checks which drawable resource the card displays. It then clicks the
 * card and starts the opened activity through StartRunner. Finally it pages through the carousel
 * with its next button until the last page shows the gallery button instead.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.MarketingFramesScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Marketing frames: the highlights tab's card (this brand's default hint) opens the frames carousel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc020")
public class MarketingFramesTest {

    @Test
    public void theHighlightsCardOpensTheFramesCarousel() throws Exception {
        Activity main = SignedIn.mainScreen("milo", "secret");
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Item 1 is the second entry in the bottom navigation.
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        View card = Ui.await(() -> {
            View title = Ui.withText(main.getWindow().getDecorView(), "Frames");
            // isShown is true only when the view and all its ancestors are visible, so a title on
            // a hidden tab does not count.
            return title != null && title.isShown() ? Ui.clickable(title) : null;
        });
        // The card shows the frames picture that HighlightsFragment names by number.
        ImageView picture = card.findViewById(R.id.img_feature_hint_img);
        // The drawable's source resource id is turned into its entry name, so the assertion does
        // not depend on generated id values.
        int pictureId = shadowOf(picture.getDrawable()).getCreatedFromResId();
        assertEquals("highlight_fh_marketing_frames_mirrored", main.getResources().getResourceEntryName(pictureId));
        card.performClick();
        Intent next = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        // The card's intent is only recorded, so the target class is started by name through
        // StartRunner, with a 30 000 ms limit.
        Activity frames = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        assertEquals(MarketingFramesScreen.class, frames.getClass());

        // The carousel shows its four pages, the user pages through them with "next"; the last offers the gallery.
        ViewPager slides = frames.findViewById(R.id.marketing_frames_slides);
        assertEquals(4, slides.getAdapter().getCount());
        // Page numbers run from 1 to 4 while getCurrentItem counts from 0; for example, slide 3
        // must be item 2. The next button is pressed only after pages 1 to 3.
        for (int page = 1; page <= 4; page++) {
            String text = "Marketing frames activity multiple page slide " + page;
            View shown = Ui.await(() -> {
                View found = Ui.withText(slides, text);
                return found != null && found.isShown() ? found : null;
            });
            assertEquals(page - 1, slides.getCurrentItem());
            if (page < 4) {
                frames.findViewById(R.id.fragment_marketing_frames_next_button).performClick();
            }
        }
        // On the last page the gallery button is shown and the next button is not.
        assertTrue(frames.findViewById(R.id.fragment_marketing_frames_go_to_gallery_button).isShown());
        assertFalse(frames.findViewById(R.id.fragment_marketing_frames_next_button).isShown());
    }
}
