/*
 * Runs the app's first start and checks that the onboarding carousel moves by itself from page 0
 * to page 1. Page 1 must show a title that differs from page 0's, with the flashback description
 * visible and the intro description hidden. After the start the test only reads views, waiting for
 * the page change with Ui.await.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The first start shows the onboarding carousel; it turns to its next page by itself (every three
 * seconds), and that page shows its own title and description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class OnboardingTest {

    @Test
    public void theCarouselTurnsToTheFlashbackPage() throws Exception {
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        assertEquals(OnboardingActivity.class, onboarding.getClass());
        ViewPager carousel = onboarding.findViewById(R.id.onboarding_carousel_view);
        // Four pages in the adapter; changing the carousel's content breaks this check first.
        assertEquals(4, carousel.getAdapter().getCount());
        // Read before the turn, so it can be compared with page 1's title afterwards.
        String intro = title(carousel, 0);

        // await treats null as "not yet", so the not-there-yet case returns null rather than
        // FALSE.
        Ui.await(() -> carousel.getCurrentItem() == 1 ? Boolean.TRUE : null);
        View page = carousel.getChildAt(1);
        System.out.println("onboarding page 2: " + title(carousel, 1));
        assertNotEquals(intro, title(carousel, 1));
        assertEquals(View.VISIBLE, page.findViewById(R.id.onboarding_carousel_description_flashback).getVisibility());
        // INVISIBLE rather than GONE: the intro description keeps its space in the layout while
        // hidden.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.onboarding_carousel_description_intro).getVisibility());
    }

    private static String title(ViewPager carousel, int page) {
        return ((TextView) carousel.getChildAt(page).findViewById(R.id.onboarding_carousel_title)).getText().toString();
    }
}
