/*
 * Drives the folders tab from the main screen: it creates a folder named Trips and opens it, then
 * follows the search menu item into the folder search screen. That screen must first show its
 * empty-query view and, after a query is typed, its results view.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.folders.ui.FoldersSearchScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A folder's search screen opens from the folder and answers a query. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SearchFolderTest {

    @Test
    public void aFolderIsSearchedFromItsScreen() throws Exception {
        Activity main = BrowseFoldersTest.openMain();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Item 3 of the bottom bar's menu is the fourth tab; the awaited "No folders yet" text
        // shows its folder list has loaded empty.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        Ui.await(() -> StartRunner.visibleTexts(main).contains("No folders yet") ? main : null);
        BrowseFoldersTest.answer(main, R.id.menuid_create_folder, "Trips");
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips")));
        // The " > Trips" text marks the folder as open, so the search item is clicked only after
        // the app is inside it.
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Trips") ? main : null);

        shadowOf(main).clickMenuItem(R.id.menuid_search);
        // The start is read from the application's shadow, and the screen is then built by hand
        // from that intent, because Robolectric records started activities without launching them.
        Intent toSearch = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(FoldersSearchScreen.class.getName(), toSearch.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(FoldersSearchScreen.class, toSearch).setup().get();
        View empty = Ui.await(() -> search.findViewById(R.id.folders_empty_search_query));
        Ui.await(() -> empty.getVisibility() == View.VISIBLE ? empty : null);
        System.out.println("search: " + StartRunner.visibleTexts(search));
        ((SearchView) search.findViewById(R.id.folders_search_view)).setQuery("beach", false);
        // The query was only typed, not submitted (false), so the results view awaited here has to
        // appear from the text change alone.
        View none = search.findViewById(R.id.fullsource_filter_results);
        Ui.await(() -> none.getVisibility() == View.VISIBLE ? none : null);
        System.out.println("searched: " + StartRunner.visibleTexts(search));
    }
}
