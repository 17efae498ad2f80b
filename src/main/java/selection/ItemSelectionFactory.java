package selection;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.media.refresh.RefreshWorker;
import com.gallavio.client.controller.ItemSelectionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the refresh scheduler behind PlatformLocator.getSettings(): every call queues one
 * RefreshWorker for the given plugin ids.
 */
public class ItemSelectionFactory {

    public static ItemSelectionCallback create(Context context) {
        return new RefreshScheduler(context.getApplicationContext());
    }

    private static class RefreshScheduler implements ItemSelectionCallback {

        private final Context context;

        RefreshScheduler(Context context) {
            this.context = context;
        }

        /**
         * Refreshes asked for from the app's own actions run expedited; refreshes scheduled by a
         * push run as regular background work.
         */
        private void enqueue(Data data, boolean expedited) {
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(RefreshWorker.class)
                    .addTag("RefreshWork")
                    .setInputData(data)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            if (expedited) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            }
            WorkManager.getInstance(context).enqueue(builder.build());
        }

        private static Data pluginsData(List<Integer> pluginIds, boolean forced) {
            int[] ids = new int[pluginIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = pluginIds.get(i);
            }
            return new Data.Builder().putIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS", ids)
                    .putBoolean("WORK_EXTRA_FORCED", forced).build();
        }

        @Override
        public void onItemsSelected(List<Integer> positions) {
            enqueue(pluginsData(positions, true), true);
        }

        @Override
        public void onItemClicked(Integer position) {
            enqueue(pluginsData(Collections.singletonList(position), false), true);
        }

        @Override
        public void onItemsRemoved(List<Integer> positions) {
            enqueue(pluginsData(positions, false), true);
        }

        @Override
        public void onSelectionCleared() {
            enqueue(new Data.Builder().putBoolean("WORK_EXTRA_ALL_REFRESHABLE_PLUGINS", true).build(), true);
        }

        @Override
        public void scheduleRefresh(List<Integer> pluginIds) {
            enqueue(pluginsData(pluginIds, false), false);
        }

        /**
         * A forced refresh skips the server query and the timestamps, so the plugin's cached
         * state is built again.
         */
        @Override
        public void resetCache(int pluginId) {
            enqueue(pluginsData(Collections.singletonList(pluginId), true), false);
        }

        @Override
        public void saveActiveIds(List<Integer> pluginIds) {
            AppInitializer.fromContext(context).getController().getPlugin().put("STORE_KEY_ACTIVE_PLUGIN_IDS",
                    new ArrayList<>(pluginIds));
        }

        /**
         * A wakeup push asks for these plugins at once.
         */
        @Override
        public void update(List<Integer> pluginIds) {
            enqueue(pluginsData(pluginIds, false), true);
        }

        /**
         * The first refresh of every plugin after the app starts runs as background work.
         */
        @Override
        public void start() {
            enqueue(new Data.Builder().putBoolean("WORK_EXTRA_ALL_REFRESHABLE_PLUGINS", true).build(), false);
        }

        @Override
        public void setPendingDeletions(List<Integer> pluginIds) {
            AppInitializer.fromContext(context).getController().getPlugin().put("STORE_KEY_PENDING_DELETIONS",
                    new ArrayList<>(pluginIds));
        }

        /**
         * Items imported from an external service show up on the server; their plugins refresh.
         */
        @Override
        public void markImported(List<Integer> pluginIds) {
            enqueue(pluginsData(pluginIds, false), true);
        }

        @Override
        public void setFlag(int pluginId) {
            enqueue(pluginsData(Collections.singletonList(pluginId), false), true);
        }
    }
}
