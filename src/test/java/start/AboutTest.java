/*
 * Drives the app from a signed-in main screen through the navigation drawer's configuration entry
 * to the About screen. After each hop the next started intent is read from the application's
 * shadow and that activity is built with Robolectric, because started activities are not launched
 * on their own here. The About screen's texts are printed, and its entry list, found by a
 * depth-first search of the view tree, must hold five rows.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AboutActivity;
import com.gallavio.android.activities.AndroidConfigurationScreen;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** After a real login the drawer's configuration menu opens "About", which lists the version, terms, privacy and licences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AboutTest {

    @Test
    public void theConfigurationMenuOpensAbout() throws Exception {
        Activity main = SignedIn.mainScreen("alice", "secret");
        // Drops intents started during sign-in, so the next one read is the configuration
        // screen's.
        shadowOf(main.getApplication()).clearNextStartedActivities();

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        DrawerLayout drawerLayout = (DrawerLayout) drawer.getParent();
        drawerLayout.openDrawer(drawer);
        Ui.settle(drawerLayout);
        drawer.getMenu().performIdentifierAction(R.id.menuid_drawer_configuration, 0);
        Ui.settle(drawerLayout);
        Intent toConfiguration = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(AndroidConfigurationScreen.class.getName(), toConfiguration.getComponent().getClassName());
        Activity configuration = Robolectric.buildActivity(AndroidConfigurationScreen.class, toConfiguration).setup().get();
        // Advances the main looper by one second so that work posted during setup runs before the
        // views are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.clickable(withText(configuration.getWindow().getDecorView(), "About")).performClick();
        Intent toAbout = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(AboutActivity.class.getName(), toAbout.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = StartRunner.visibleTexts(about);
        System.out.println("about: " + texts);
        assertFalse(about.isFinishing());
        assertTrue(texts.contains("About"));
        assertEquals(5, recycler(about.getWindow().getDecorView()).getAdapter().getItemCount());
    }

    /** The entries' list. */
    private static androidx.recyclerview.widget.RecyclerView recycler(View view) {
        // A RecyclerView is returned as soon as it is reached, so the first one in depth-first
        // order wins.
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        // The loop condition also guards the cast: a view that is not a ViewGroup has no children
        // to search, and the method returns null for it.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            androidx.recyclerview.widget.RecyclerView found = recycler(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
