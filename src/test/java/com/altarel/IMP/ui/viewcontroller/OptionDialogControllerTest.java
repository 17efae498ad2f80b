/*
 * Shows a two-button option dialog modally on a Robolectric FragmentActivity and taps its second
 * button. The completion handler is expected to receive the same controller and code 1. Labels are
 * set by index, and the dialog's imp_button1 view shows index 1's label.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.ui.application.ApplicationState;
import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.media4.NotificationCenter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionDialogControllerTest {
    @Test
    public void reportsTheTappedButtonToTheCompletionHandler() {
        // as RealTimesSDK does when it starts
        ApplicationState.getInstance().setApplication(RuntimeEnvironment.getApplication());
        NotificationCenter.acquire();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // One-element arrays let the lambda write results that the test reads afterwards; -1 and
        // null show that the handler has not run.
        final int[] result = {-1};
        final ViewController[] finished = {null};
        OptionDialogController dialog = new OptionDialogController();
        dialog.setTitle("Save story");
        dialog.setMessage("Keep your changes?");
        dialog.setButtonLabel("Discard", 0);
        dialog.setButtonLabel("Keep", 1);
        dialog.setMode(2);
        dialog.showModal(activity.getSupportFragmentManager(), (controller, code) -> {
            finished[0] = controller;
            result[0] = code;
        });
        // Idling the main looper lets the fragment transaction run, so the dialog exists before it
        // is looked up.
        ShadowLooper.idleMainLooper();

        TextView keep = ShadowDialog.getLatestDialog().findViewById(R.id.imp_button1);
        assertEquals("Keep", keep.getText().toString());
        keep.performClick();
        // Idled again so any work posted by the click runs before the results are read.
        ShadowLooper.idleMainLooper();

        assertSame(dialog, finished[0]);
        assertEquals(1, result[0]);
        // Pairs with the acquire at the start of the test.
        NotificationCenter.release();
    }
}
