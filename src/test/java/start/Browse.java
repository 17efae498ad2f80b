package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidWatchfolderSelectionScreen;
import com.gallavio.android.activities.PictureSourceHolderFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ProductServer;

import java.awt.Color;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the browsing job tests share: a user who gave the media permissions logs in and reaches the main screen. */
public final class Browse {

    private Browse() {
    }

    public static void grantMediaAccess() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** From the app's start: onboarding, "Log in", the login form, then the main screen the app opens after it. */
    public static Activity logInToMainScreen(String user, String password) throws Exception {
        SignedIn.logIn(user, password);
        return StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
    }

    /**
     * The user has pictures in the device's Screenshots folder, logs in and turns the folder on in the auto-upload
     * folders screen (Settings); returns the main screen's gallery grid once it lists them.
     */
    public static RecyclerView galleryWithScreenshots(String user, String password, Color... colors) throws Exception {
        if (!ProductServer.start().hasAccount(user)) { // an account a test set up before stays
            ProductServer.start().addAccount(user, password);
        }
        DeviceMedia media = DeviceMedia.install();
        for (int i = 0; i < colors.length; i++) {
            media.addPicture("Pictures/Screenshots", "IMG_000" + (i + 1) + ".jpg", colors[i]);
        }
        grantMediaAccess();
        logInToMainScreen(user, password);
        Activity folders = StartRunner.run(AndroidWatchfolderSelectionScreen.class.getName(), Collections.emptyMap(), 60_000);
        SwitchCompat autoUpload = folders.findViewById(R.id.settings_autoupload_global_switch);
        if (!autoUpload.isChecked()) {
            autoUpload.performClick();
        }
        View screenshots = Ui.withText(folders.getWindow().getDecorView(), "Screenshots");
        ((View) screenshots.getParent()).findViewById(R.id.lay_watchfolder_buckets_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(2000);
        folders.finish();
        Activity main = StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
        return Ui.await(() -> {
            for (RecyclerView list : lists(main.getWindow().getDecorView())) {
                if (list.getAdapter() != null && list.getAdapter().getItemCount() >= colors.length) {
                    return list;
                }
            }
            return null;
        });
    }

    /**
     * The user taps the grid's first thumbnail (once its click listener is set): returns the item preview that opens,
     * once its picture page is resumed.
     */
    public static FragmentActivity preview(RecyclerView grid) throws Exception {
        Activity main = activityOf(grid);
        Ui.await(() -> {
            View thumbnail = find(grid, MediaBaseThumbnailView.class);
            return thumbnail != null && thumbnail.hasOnClickListeners() ? thumbnail : null;
        }).performClick();
        Intent toPreview = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        System.out.println("preview: " + toPreview);
        FragmentActivity preview = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class), toPreview).setup().get();
        Ui.await(() -> {
            for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PictureSourceHolderFragment && fragment.isResumed()) {
                    return fragment;
                }
            }
            return null;
        });
        return preview;
    }

    /** The dialog shown last, or null. */
    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The next dialog the app shows after the given one. */
    public static Dialog nextDialog(Dialog earlier) throws InterruptedException {
        return Ui.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != earlier && latest != null && latest.isShowing() ? latest : null;
        });
    }

    /** The dialog's positive button. */
    public static View positive(Dialog dialog) {
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The first view of the type under the view, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    /** The first view of the type, depth first, that the test accepts. */
    public static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity that shows the view. */
    public static Activity activityOf(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The shown RecyclerViews under the view, outermost first. */
    public static List<RecyclerView> lists(View view) {
        List<RecyclerView> found = new ArrayList<>();
        if (view instanceof RecyclerView && view.isShown()) {
            found.add((RecyclerView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(lists(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** POSTs the body to the server stand-in, as another client of the account would, and returns the answer. */
    static String post(String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + ProductServer.DEFAULT_PORT + path).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, http.getResponseCode());
            return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
