package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidWatchfolderSelectionScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ProductServer;

import java.awt.Color;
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
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        Ui.withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = Ui.await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText(user);
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(password);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        Ui.await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        return StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
    }

    /**
     * The user has pictures in the device's Screenshots folder, logs in and turns the folder on in the auto-upload
     * folders screen (Settings); returns the main screen's gallery grid once it lists them.
     */
    public static RecyclerView galleryWithScreenshots(String user, String password, Color... colors) throws Exception {
        ProductServer.start().addAccount(user, password);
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
}
