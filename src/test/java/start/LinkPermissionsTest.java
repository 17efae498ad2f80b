/*
 * Opens an album link screen with the securelinks feature active, switches expiry on and accepts
 * the date picker's preselected day. It then checks that the screen's subtitle shows tomorrow in
 * UTC, formatted as "dd MMMM yyyy". The link is shared, and the server's stored link for dave is
 * read back. Its url must appear in the shared text, and its expiry, taken either from an absolute
 * expiration_date or from a minutes count, must fall on that same UTC day.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import server.DataEndpoints;

/**
 * Link permissions and expiry: with secure links active, the user sets the album link to expire (the
 * date picker's first day, tomorrow), sees the date on the link's screen and shares the link; the server's link
 * expires at the end of that day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LinkPermissionsTest {

    @Test
    public void anAlbumLinkSetToExpireIsSharedWithItsExpiry() throws Exception {
        Activity link = AlbumLinkTest.albumLinkScreen(account -> DataEndpoints.addFeature(account, "securelinks", "active"));
        // The switch is clicked only once the expiration layout is actually shown.
        Ui.await(() -> link.findViewById(R.id.expiration_layout).isShown() ? link : null);
        link.findViewById(R.id.expiration_switch).performClick();
        DatePickerDialog picker = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                ? (DatePickerDialog) ShadowDialog.getLatestDialog() : null);
        // Accepts the date the picker already has selected; the test picks no day itself.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SimpleDateFormat day = new SimpleDateFormat("dd MMMM yyyy");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Now plus 24 hours, formatted with the UTC zone set just above, so the expected day does
        // not depend on the machine's zone.
        String tomorrow = day.format(new Date(System.currentTimeMillis() + 24 * 3600_000L));
        TextView expiry = link.findViewById(R.id.expiration_subtitle);
        Ui.await(() -> tomorrow.equals(expiry.getText().toString()) ? expiry : null);
        System.out.println("link permissions: " + StartRunner.visibleTexts(link));

        String text = AlbumLinkTest.share(link);
        JsonObject set = AlbumLinkTest.serverLink("dave");
        assertTrue(text, text.contains(set.get("url").getAsString()));
        // Without expiration_date, expires is read as minutes from now: 1440 gives now plus
        // 86,400,000 ms, one day later.
        long expires = set.has("expiration_date") ? set.get("expiration_date").getAsLong()
                : System.currentTimeMillis() + set.get("expires").getAsLong() * 60_000L;
        assertEquals(tomorrow, day.format(new Date(expires)));
    }
}
