/*
 * Declares the service registry that the app resolves through PlatformLocator: transfers, storage
 * and preference services, device and feature information, dialogs, playback, casting, tables and
 * sign-in prompts. PlatformLocator creates the implementation reflectively from
 * PlatformFactoryImpl and keeps it in a static field. Most of its static getters forward to one
 * method here, sometimes under a different name.
 */
package app.dialog;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.display.BaseScreen;
import app.plugins.SyncSource;
import app.transfer3.Transfer2;

import com.gallavio.client.controller.AuthenticationController;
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
import com.gallavio.util.MediaFileManager;
import com.gallavio.util.NonFatalErrorReporter;
import com.gallavio.util.Storage;

import io.reactivex.rxjava3.core.Maybe;

public interface PlatformComponents {
    /**
     * Returns a UserDataDeleter for the given controller. PlatformLocator exposes this as
     * getViewController.
     */
    UserDataDeleter createViewController(Controller controller);
    ItemFilter getItemFilter();
    Controller getController();
    PushTokenProvider getPushToken();
    PreferenceStore getPreferenceStore();
    FileNameParser getNameParser();
    MediaFileManager getFormatter();
    LabelActionListener3 getSyncService();
    Transfer2 getUploads();
    Transfer2 getDownloads();
    LabelItemsOperations getAccount();
    DeviceInfo getDeviceInfo();
    IndexListener getNotifications();
    FeatureFlags getFeatures();
    /**
     * PlatformLocator exposes this as getAppController.
     */
    com.gallavio.client.controller.StatusListener getAppController();
    /**
     * PlatformLocator.inject passes its argument straight here.
     */
    void inject(Object receiver);

    /**
     * @return Space saver controller
     */
    SpaceSaverController getSpaceSaverController();

    /**
     * @return Collage helper
     */
    CollageNotificationDelayer getImageCollage();

    /**
     * @return Default transfer
     */
    Transfer2 getTransferProviderDefault();

    /**
     * Load thumbnail for a given URI.
     */
    Maybe<Integer> loadThumbnail(@NonNull Uri uri, @NonNull NonFatalErrorReporter crashReporter);

    /**
     * PlatformLocator.getCast forwards here.
     */
    Cast getCast();

    /**
     * Get playback
     */
    Playback createPlayback(Cursor2 items, SyncSource syncSource);

    /**
     * Get settings
     */
    ItemSelectionCallback getSettings();

    /**
     * Apply new language
     */
    void setLanguage(String language);

    ItemUpdateCallback getStorageHelper();

    /**
     * PlatformLocator.createTable forwards here, passing its header argument as columns and its
     * keyColumn argument as keyIndex.
     */
    Table createTable(String tableName, String[] columns, int[] types, int keyIndex);

    /**
     * Like createTable plus a flag. PlatformLocator passes its removeIfExists argument as
     * dropIfExists.
     */
    Table createOrUpdateTable(String tableName, String[] columns, int[] types, int keyIndex, boolean dropIfExists);

    /**
     * Profile helper
     */
    @Deprecated
    ProfileHelper getProfileHelper();

    /**
     * DialogHelper.getInstance resolves to this through PlatformLocator.getDialogs.
     */
    DialogHelper getDialogs();

    /**
     * Create prompt
     */
    AuthenticationController createPrompt(BaseScreen screen, Controller prompt, LoginListener actionListener, OperationCallback callback, DialogHelper dMgr);
}
