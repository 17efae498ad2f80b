package start;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import server.ProductServer;
import server.TopLevelEndpoints;
import server.UploadEndpoints;

/**
 * Background work: a user in a family posts a backed-up picture to the family from its preview's share menu; the
 * app posts it (PostToFamilyWorker) and the family's wall on the server holds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PostToFamilyTest {

    @Test
    public void aPicturePostedToTheFamilyIsOnItsWall() throws Exception {
        UploadEndpoints.Upload picture = posted("fina", Color.MAGENTA);
        assertEquals(Collections.singleton(Long.parseLong(picture.id)), TopLevelEndpoints.familyItems("fina"));
    }

    /**
     * The user, in a family of his own, posts his backed-up gallery picture to the family from its preview's share
     * menu: returns the picture once the family's wall on the server holds it.
     */
    static UploadEndpoints.Upload posted(String user, Color color) throws Exception {
        ProductServer.Account account = ProductServer.start().addAccount(user, "secret");
        String key = ProductServer.start().openSession(account);
        MediaSyncTest.post("/sapi/family?action=save&validationkey=" + key, null,
                "{\"data\":{\"family\":{\"name\":\"Finas\"}}}".getBytes(StandardCharsets.UTF_8));
        RecyclerView grid = Browse.galleryWithScreenshots(user, "secret", color);
        UploadEndpoints.Upload picture = Ui.await(() -> UploadEndpoints.uploadsOf(user).isEmpty() ? null
                : UploadEndpoints.uploadsOf(user).get(0));

        FragmentActivity preview = Browse.preview(grid);
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_fragment_share));
        menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        Menu share = menu.findItem(R.id.menuid_fragment_share).getSubMenu();
        MenuItem post = Ui.await(() -> share.findItem(R.id.menuid_post_to_family));
        assertEquals("Post to family", post.getTitle().toString());
        share.performIdentifierAction(R.id.menuid_post_to_family, 0);

        // The family's wall on the server holds the picture.
        Ui.await(() -> TopLevelEndpoints.familyItems(user).isEmpty() ? null : Boolean.TRUE);
        return picture;
    }
}
