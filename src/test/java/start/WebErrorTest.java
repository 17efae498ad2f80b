package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.androidsync.WebviewGenericError;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Web screens: a web page that can't load while the device is offline shows the generic
 * web error (by its screen id); it asks the user to check the connection and its retry closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WebErrorTest {

    @Test
    public void theWebErrorAsksToCheckTheConnectionAndRetryCloses() throws Exception {
        Activity main = SignedIn.mainScreen("wes", "secret");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity error = SignedIn.open(Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID);
        assertEquals(WebviewGenericError.class, error.getClass());
        TextView message = error.findViewById(R.id.webview_textview_message);
        System.out.println("web error: " + StartRunner.visibleTexts(error));
        assertEquals(error.getString(R.string.webview_error_message_check_your_connection), message.getText().toString());

        error.findViewById(R.id.webview_retry_button).performClick();
        assertTrue(error.isFinishing());
    }
}
