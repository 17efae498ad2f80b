package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.client.controller.Controller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import app.factory.ServiceProvider;

/**
 * What the background job tests share: the app's scheduled work in WorkManager's database (Room answers off the main
 * thread only), and time going by until a scheduled work is due, when the system's job scheduler starts it (as
 * SystemJobService does).
 */
final class Work {

    private Work() {
    }

    /** The unfinished work of the tag, once it satisfies the test. */
    static WorkSpec await(String tag, Predicate<WorkSpec> test) throws InterruptedException {
        return Ui.await(() -> offMain(() -> first(database().getUnfinishedWorkWithTag(tag), test)));
    }

    /** The work of the tag that satisfies the test, once queued, whether it has run or not. */
    static WorkSpec queued(String tag, Predicate<WorkSpec> test) throws InterruptedException {
        return Ui.await(() -> find(tag, test));
    }

    /** The work of the tag, queued, running or done, that satisfies the test; or null. */
    static WorkSpec find(String tag, Predicate<WorkSpec> test) {
        return offMain(() -> first(WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase()
                .workTagDao().getWorkSpecIdsWithTag(tag), test));
    }

    /** The first work of the ids that satisfies the test; or null. */
    private static WorkSpec first(List<String> ids, Predicate<WorkSpec> test) {
        for (String id : ids) {
            WorkSpec spec = database().getWorkSpec(id);
            if (spec != null && test.test(spec)) {
                return spec;
            }
        }
        return null;
    }

    /** The time goes by: the work was queued (or last ran) that long ago, so it is due; the system starts it. */
    static void runAfter(WorkSpec spec, long elapsedMillis) {
        long now = System.currentTimeMillis();
        offMain(() -> {
            database().setLastEnqueuedTime(spec.id, now - elapsedMillis);
            return null;
        });
        WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
                .startWork(new StartStopToken(new WorkGenerationalId(spec.id, spec.getGeneration())));
    }

    /** The app's notification of that id, once posted: its title or text says so, and tapping it opens the screen. */
    static Notification notified(int id, String says, Controller.ScreenID opens) throws InterruptedException {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification posted = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(id);
        });
        String shown = posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
        System.out.println("notification: " + shown);
        assertTrue(shown, shown.contains(says));
        Intent[] intents = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(ServiceProvider.getDisplayManager().getScreenClass(opens).getName(),
                intents[intents.length - 1].getComponent().getClassName());
        return posted;
    }

    private static androidx.work.impl.model.WorkSpecDao database() {
        return WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase().workSpecDao();
    }

    private static <T> T offMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
