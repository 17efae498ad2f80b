/*
 * Signs a user in, sets that user's used storage on the server to one gigabyte, opens the cloud
 * status screen and waits for its storage pie chart to become visible. The test then checks the
 * screen's class and the chart's centre percentage; the visible texts and a picture of the screen
 * are written out for inspection.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.ethiotelecom.androidsync.R;

import com.github.mikephil.charting.charts.PieChart;
import com.gallavio.android.activities.cloudstatus.CloudStatusActivity;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import server.PlanEndpoints;

/** Cloud status: a logged-in user opens the cloud status screen; it shows the quota from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CloudStatusTest {

    @Test
    public void theCloudStatusScreenShowsTheQuota() throws Exception {
        SignedIn.mainScreen("carol", "secret");
        // The usage is set after sign-in but before the screen opens, so the value is in place
        // when the screen shows its quota.
        PlanEndpoints.used.put("carol", PlanEndpoints.GB);
        Activity status = SignedIn.open(Controller.ScreenID.CLOUD_STATUS_SCREEN);
        PieChart chart = status.findViewById(R.id.cloud_status_storage_chart);
        // The centre text is read only once the chart is visible.
        Ui.await(() -> chart.getVisibility() == View.VISIBLE ? chart : null);
        List<String> texts = StartRunner.visibleTexts(status);
        System.out.println("cloud status: " + status.getClass().getName() + " " + texts);
        StartRunner.savePng(status, new File("target/cloudstatus.png"));
        assertEquals(CloudStatusActivity.class, status.getClass());
        assertFalse(status.isFinishing());
        // 1 GB used of the free plan's 5 GB
        assertEquals("20%", chart.getCenterText().toString());
    }
}
