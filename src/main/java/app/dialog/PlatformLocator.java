/*
 * Static entry point to the platform services. On first use it creates PlatformFactoryImpl
 * reflectively as the PlatformComponents instance and keeps it in a static field, and the getters
 * forward to that instance. Some methods rename what they forward to: getCollage maps to
 * getImageCollage, getNotificationsService to getNotifications, getFileManager to getFormatter,
 * and createNetworkStatus to getFeatures. Whichever static method runs first triggers creation,
 * and with it any creation failure.
 */
package app.dialog;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.display.BaseScreen;
import app.plugins.SyncSource;
import app.transfer3.Transfer2;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IndexListener;
import com.gallavio.client.controller.ItemSelectionCallback;
import com.gallavio.client.controller.ItemUpdateCallback;
import com.gallavio.client.controller.LabelActionListener3;
import com.gallavio.client.controller.LabelItemsOperations;
import com.gallavio.client.controller.LoginListener;
import com.gallavio.client.controller.OperationCallback;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.collage.CollageNotificationDelayer;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.platform.PlatformFactoryImpl;
import com.gallavio.util.MediaFileManager;
import com.gallavio.util.NonFatalErrorReporter;
import com.gallavio.util.Storage;

import io.reactivex.rxjava3.core.Maybe;

public class PlatformLocator {

    /**
     * Null until the first getComponents call; nothing in this class resets it.
     */
    private static PlatformComponents instance;

    public static PreferenceStore getPreferenceStoreService() {
        return getComponents().getPreferenceStore();
    }

    public static DialogHelper getDialogs() {
        return getComponents().getDialogs();
    }

    public static Controller getController() {
        return getComponents().getController();
    }

    public static Transfer2 getUploads() {
        return getComponents().getUploads();
    }

    public static Transfer2 getDownloads() {
        return getComponents().getDownloads();
    }

    public static Transfer2 getTransferProviderDefault() {
        return getComponents().getTransferProviderDefault();
    }

    public static PushTokenProvider getPushToken() {
        return getComponents().getPushToken();
    }

    public static ItemUpdateCallback getStorageHelper() {
        return getComponents().getStorageHelper();
    }

    public static ItemFilter getItemFilter() {
        return getComponents().getItemFilter();
    }

    public static LabelActionListener3 getSyncService() {
        return getComponents().getSyncService();
    }

    public static LabelItemsOperations getAccount() {
        return getComponents().getAccount();
    }

    public static com.gallavio.client.controller.StatusListener getAppController() {
        return getComponents().getAppController();
    }

    /**
     * Named getCollage here but getImageCollage on the components.
     */
    public static CollageNotificationDelayer getCollage() {
        return getComponents().getImageCollage();
    }

    public static IndexListener getNotificationsService() {
        return getComponents().getNotifications();
    }

    public static MediaFileManager getFormatter() {
        return getComponents().getFormatter();
    }

    public static DeviceInfo getDeviceInfo() {
        return getComponents().getDeviceInfo();
    }

    public static SpaceSaverController getSpaceSaverController() {
        return getComponents().getSpaceSaverController();
    }

    public static FeatureFlags getFeatures() {
        return getComponents().getFeatures();
    }

    /**
     * Builds playback over the given cursor and sync source through the components.
     */
    public static Playback createPlayback(Cursor2 items, SyncSource syncSource) {
        return getComponents().createPlayback(items, syncSource);
    }

    public static Cast getCast() {
        return getComponents().getCast();
    }

    public static UserDataDeleter getViewController(Controller controller) {
        // Named get here, but forwards to createViewController with the given controller.
        return getComponents().createViewController(controller);
    }

    public static ItemSelectionCallback getSettings() {
        return getComponents().getSettings();
    }

    /**
     * Every other static method here goes through this check, so whichever runs first calls
     * createInstance.
     */
    public static PlatformComponents getComponents() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private static PlatformComponents createInstance() {
        try {
            // newInstance needs an accessible no-argument constructor. A missing class or
            // constructor, an exception inside the constructor, or a failed cast to
            // PlatformComponents all become IllegalStateException at the first service lookup.
            return (PlatformComponents) PlatformFactoryImpl.class.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find com.gallavio.platform.PlatformFactoryImpl class");
        }
    }

    public static void inject(Object obj) {
        getComponents().inject(obj);
    }

    public static FileNameParser getNameParser() {
        return getComponents().getNameParser();
    }

    public static Table createTable(String tableName, String[] header, int[] types, int keyColumn) {
        return getComponents().createTable(tableName, header, types, keyColumn);
    }

    public static Table createOrUpdateTable(String tableName, String[] header, int[] types, int keyColumn, boolean removeIfExists) {
        return getComponents().createOrUpdateTable(tableName, header, types, keyColumn, removeIfExists);
    }

    /**
     * Both arguments are marked NonNull and passed through unchanged.
     */
    public static Maybe<Integer> loadThumbnail(@NonNull Uri uri, @NonNull NonFatalErrorReporter crashReporter) {
        return getComponents().loadThumbnail(uri, crashReporter);
    }

    /**
     * Set language
     */
    public static void setLanguage(final String language) {
        getComponents().setLanguage(language);
    }

    @Deprecated
    public static ProfileHelper getProfileHelper() {
        // Deprecated, as is the matching PlatformComponents method.
        return getComponents().getProfileHelper();
    }

    public static com.gallavio.client.controller.AuthenticationController createPromptSimple(BaseScreen screen, Controller controller, LoginListener secondListener, DialogHelper dMgr) {
        // Same as createPrompt with a null OperationCallback.
        return createPrompt(screen, controller, secondListener, null, dMgr);
    }

    public static com.gallavio.client.controller.AuthenticationController createPrompt(BaseScreen screen, Controller controller, LoginListener secondListener, OperationCallback callback, DialogHelper dMgr) {
        return getComponents().createPrompt(screen, controller, secondListener, callback, dMgr);
    }

    public static Storage getFileManager() {
        // Returns whatever getFormatter returns, typed as Storage.
        return getFormatter();
    }

    public static FeatureFlags createNetworkStatus() {
        // Returns the FeatureFlags from getFeatures; no network status is read here.
        return getFeatures();
    }
}
