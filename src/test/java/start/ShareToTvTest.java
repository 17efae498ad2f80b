package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * Show on a TV: Share to TV. In the MCC 070 build the preview's share menu offers "Send to TV": the app makes
 * a link of the picture on the server and shows its code in a sheet, which the user shares to type in on the TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc070")
public class ShareToTvTest {

    @Test
    public void thePreviewSendsThePictureToTheTvByACode() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("gail", "secret", Color.BLUE);
        FragmentActivity preview = Browse.preview(grid);
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_fragment_share));

        // Share, then "Send to TV".
        menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        Menu share = menu.findItem(R.id.menuid_fragment_share).getSubMenu();
        assertEquals("Send to TV", Ui.await(() -> share.findItem(R.id.menuid_share_to_tv)).getTitle().toString());
        Dialog earlier = Browse.latestDialog();
        share.performIdentifierAction(R.id.menuid_share_to_tv, 0);

        // The sheet shows the code of the link the server made of the picture.
        Dialog sheet = Browse.nextDialog(earlier);
        TextView code = Ui.await(() -> sheet.findViewById(R.id.share_to_tv_code));
        System.out.println("sheet: " + ((TextView) sheet.findViewById(R.id.share_to_tv_image_title)).getText()
                + " / " + ((TextView) sheet.findViewById(R.id.share_to_tv_message)).getText() + " / " + code.getText());
        String key = ProductServer.start().openSession(ProductServer.start().account("gail", "secret"));
        JsonObject link;
        try (InputStream in = new URL("http://localhost:" + Integer.getInteger("androidsync.server.port", ProductServer.DEFAULT_PORT)
                + "/sapi/media/set?action=list-media-sets&validationkey=" + key).openStream()) {
            link = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonArray("links").get(0).getAsJsonObject();
        }
        System.out.println("link: " + link);
        String url = link.get("url").getAsString();
        String linkCode = url.substring(url.lastIndexOf('/') + 1).toUpperCase();
        assertEquals(1, link.get("numberofmedia").getAsInt());
        assertEquals(linkCode, code.getText().toString().replace(" ", ""));

        // The user shares the code: the chooser gets a message with it.
        sheet.findViewById(R.id.share_to_tv_button).performClick();
        Intent chooser = Ui.await(() -> shadowOf(preview.getApplication()).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("shared: " + text);
        assertTrue(text, text.replace("-", "").contains(linkCode.replace("-", "")));
    }
}
