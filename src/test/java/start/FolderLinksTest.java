package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.folders.ui.FolderLinksScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** Issue 7, job 4: a folder shared by link shows in the Share tab's folder links list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FolderLinksTest {

    @Test
    public void aSharedFolderIsListedAmongTheFolderLinks() throws Exception {
        Activity main = BrowseFoldersTest.openMain();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        Ui.await(() -> StartRunner.visibleTexts(main).contains("root_folder_view_empty_page_title") ? main : null);
        BrowseFoldersTest.answer(main, R.id.menuid_create_folder, "Trips");
        android.view.View trips = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        // another client files item 77 in Trips
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("alice", "secret"));
        post("/sapi/media/folder?action=add-item&validationkey=" + key, "{\"data\":{\"folderid\":2,\"items\":[77]}}");
        BrowseFoldersTest.clickItem(trips);
        Ui.await(() -> StartRunner.visibleTexts(main).contains("77") ? main : null);
        shadowOf(main).clickMenuItem(R.id.menuid_share_link_folder);
        for (int i = 0; i < 40; i++) {
            Ui.await(() -> main);
            Thread.sleep(50);
        }
        System.out.println("shared: " + StartRunner.visibleTexts(main));

        bar.setSelectedItemId(bar.getMenu().getItem(4).getItemId());
        Ui.await(() -> main.findViewById(R.id.shared_folders_section_more_button));
        System.out.println("share tab: " + StartRunner.visibleTexts(main));
        main.findViewById(R.id.shared_folders_section_more_button).performClick();
        Intent toLinks = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(FolderLinksScreen.class.getName(), toLinks.getComponent().getClassName());
        Activity links = Robolectric.buildActivity(FolderLinksScreen.class, toLinks).setup().get();
        Ui.await(() -> Ui.withText(links.getWindow().getDecorView(), "Trips"));
        System.out.println("links: " + StartRunner.visibleTexts(links));
    }

    private static void post(String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + ProductServer.DEFAULT_PORT + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }
}
