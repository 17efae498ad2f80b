/*
 * Android implementation of PlatformComponents that builds the objects the shared client code asks
 * for: SQLite tables, OkHttp transfers, dialog and authentication helpers, and listeners whose
 * methods enqueue background workers. Nearly every method reaches the application Context or
 * database name through the globally registered environment, so PlatformEnvironment must hold an
 * initialised PlatformEnvironmentImpl before those methods run. Apart from the cached Cast, no
 * state is kept; the returned listeners and callbacks look up the Context again on each invocation
 * rather than capturing it.
 */
package com.gallavio.platform;

import androidplatform.AndroidDeviceInfo;
import app.android.AndroidFileSystemInfo;
import app.android.AndroidMediaUtils;
import app.android.AndroidMimeTypeResolver;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidAuthenticationController;
import com.gallavio.android.controller.AndroidSpaceSaverDeleteStrategy;
import com.gallavio.android.controller.AndroidUserDataDeleter;
import com.gallavio.android.controller.CursorPlayback;
import com.gallavio.android.controller.FirebaseTokenProvider;
import com.gallavio.android.work.collage.CollageNotificationWorker;
import com.gallavio.android.work.family.ImportToMyAccountWorker;
import com.gallavio.android.work.family.PostToFamilyWorker;
import com.gallavio.android.work.family.RemoveFromFamilyWorker;
import com.gallavio.android.work.label.LabelAddItemsWorker;
import com.gallavio.android.work.label.LabelDeleteWorker;
import com.gallavio.android.work.label.LabelRemoveItemsWorker;
import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.android.work.label.LabelRenameWorker;
import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.android.work.label.LabelsRemoveShareWorker;
import com.gallavio.android.work.media.ContentValidationWorker;
import com.gallavio.android.work.media.SaveMetadataWorker;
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
import com.gallavio.client.controller.StatusListener;
import com.gallavio.client.controller.UserDataDeleter;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.collage.CollageNotificationDelayer;
import com.gallavio.dal.LabelDatabaseHelper;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.MediaFileManager;
import com.gallavio.util.NonFatalErrorReporter;
import com.gallavio.util.Storage;

import app.cast.CastProvider;
import app.contacts.sync.ContactsSyncManager;
import app.display.BaseScreen;
import app.dialog.AcceptAllFilter;
import app.net.OkHttpConnection;
import app.dialog.AndroidDialogManager;
import app.dialog.DeviceInfo;
import app.dialog.DialogHelper;
import app.dialog.FeatureFlags;
import app.dialog.FileNameParser;
import app.dialog.ItemFilter;
import app.net.NetworkStatus2;
import app.dialog.PlatformComponents;
import app.dialog.PlatformEnvironment;
import app.dialog.PreferenceStore;
import app.dialog.PushTokenProvider;
import app.plugins.SyncSource;
import app.factory.ServiceProvider;
import app.transfer3.Transfer2;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import status.StatusListenerFactory;

import selection.ItemSelectionFactory;

import sqlite.CursorValueReader;
import sqlite.SqliteTable;

public class PlatformFactoryImpl implements PlatformComponents {

    /**
     * Created lazily by getCast and reused for the life of this factory instance.
     */
    private Cast cast;

    /**
     * Throws IllegalStateException until init has run on the environment, and every Context-based
     * method below inherits that.
     */
    private Context getAppContext() {
        return getEnvironment().getContext();
    }

    private String getDbName() {
        return getEnvironment().getDbName();
    }

    /**
     * The cast requires the registered environment to be a PlatformEnvironmentImpl; any other
     * implementation makes every Context- or database-dependent method throw ClassCastException.
     */
    private PlatformEnvironmentImpl getEnvironment() {
        return (PlatformEnvironmentImpl) PlatformEnvironment.getEnvironment();
    }

    /**
     * Every table built here, and by createOrUpdateTable, gets the same database name from the
     * environment.
     */
    @Override
    public Table createTable(final String tableName, final String[] attributes, final int[] attributesType, final int keyType) {
        return new SqliteTable(getAppContext(), getDbName(), tableName, attributes, attributesType, keyType);
    }

    @Override
    public SpaceSaverController getSpaceSaverController() {
        return new SpaceSaverController(new AndroidSpaceSaverDeleteStrategy(this.getAppContext()));
    }

    /**
     * The argument is executed as-is through execSQL on the writable database of the shared
     * LabelDatabaseHelper instance, so it must be a single SQL statement that returns no rows; a
     * failure surfaces as SQLException.
     */
    @Override
    public void setLanguage(final String query) {
        final Context context = getAppContext();
        final LabelDatabaseHelper helper = LabelDatabaseHelper.getInstance(context, getDbName());
        SQLiteDatabase wdb = helper.getWritableDatabase();
        wdb.execSQL(query);
    }

    /**
     * The first call creates the Cast from the application Context; later calls return that same
     * object, even if the environment later holds a different Context.
     */
    @Override
    public Cast getCast() {
        if (cast == null) {
            cast = CastProvider.getInstance().createCast(this.getAppContext());
        }

        return cast;
    }

    /**
     * The lambda does no work itself; each invocation enqueues a SaveMetadataWorker with the item
     * id, field names and upload phase.
     */
    @Override
    public ItemUpdateCallback getStorageHelper() {
        return (itemId, fields, uploadPhase) -> saveMetadata(itemId, fields, uploadPhase);
    }

    private void saveMetadata(Long itemId, String[] fields, int uploadPhase) {
        SaveMetadataWorker.enqueue(getAppContext(), itemId, fields, uploadPhase);
    }

    /**
     * Combines the given controller with a token manager from ServiceProvider, the
     * ContactsSyncManager instance and the application Context.
     */
    @Override
    public UserDataDeleter createViewController(Controller controller) {
        return new AndroidUserDataDeleter(
                controller,
                ServiceProvider.createTokenManager(),
                ContactsSyncManager.getInstance(),
                getAppContext()
        );
    }

    /**
     * The three transfer variants differ only in the OkHttpConnection factory they use: this one
     * and getDownloads take only the controller configuration, while getUploads also passes the
     * application Context. Each reads the configuration from the controller at call time.
     */
    @Override
    public Transfer2 getTransferProviderDefault() {
        return OkHttpConnection.fromConfiguration(getController().getConfiguration());
    }

    /**
     * Not cached; every transfer method reaches the configuration through this call to the
     * AppInitializer instance.
     */
    @Override
    public Controller getController() {
        return AppInitializer.getInstance().getController();
    }

    @Override
    public ProfileHelper getProfileHelper() {
        return ServiceProvider.createProfileHelper(getAppContext());
    }

    @Override
    public MediaFileManager getFormatter() {
        return new AndroidMediaUtils(getAppContext());
    }

    @Override
    public FileNameParser getNameParser() {
        return new AndroidMimeTypeResolver();
    }

    /**
     * Copies json.toString() to the system clipboard as plain text labelled "simple text",
     * replacing any existing clip; a null argument throws before the clipboard is touched.
     */
    @Override
    public void inject(final Object json) {
        ClipData clip = ClipData.newPlainText("simple text", json.toString());
        ClipboardManager clipboard = (ClipboardManager) getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return new AndroidDeviceInfo(getAppContext());
    }

    /**
     * Same as createTable, except that the update flag is passed through to SqliteTable.
     */
    @Override
    public Table createOrUpdateTable(String tableName, String[] attributes, int[] attributesType, int keyType, boolean update) {
        return new SqliteTable(getAppContext(), getDbName(), tableName, attributes, attributesType, keyType, update);
    }

    /**
     * The screen, listeners, callback and helper are passed straight through; only the application
     * Context is added here.
     */
    @Override
    public AuthenticationController createPrompt(final BaseScreen baseScreen,
                                                 final Controller controller,
                                                 final LoginListener loginListener,
                                                 final OperationCallback callback,
                                                 final DialogHelper helper) {

        return new AndroidAuthenticationController(
                baseScreen,
                controller,
                loginListener,
                getAppContext(),
                callback,
                helper);
    }

    /**
     * A new anonymous instance is built on each call; each method only enqueues a worker and
     * returns, so the item changes happen when that worker runs.
     */
    @Override
    public LabelItemsOperations getAccount() {
        return new LabelItemsOperations() {

            @Override
            public void applyToItems(List<Long> items, SyncSource source) {
                PostToFamilyWorker.enqueue(getAppContext(), items, source);
            }

            @Override
            public void removeItems(List<Long> items) {
                RemoveFromFamilyWorker.enqueue(getAppContext(), items);
            }

            @Override
            public void markItems(List<Long> items) {
                ImportToMyAccountWorker.enqueue(getAppContext(), items);
            }
        };
    }

    @Override
    public PushTokenProvider getPushToken() {
        return new FirebaseTokenProvider();
    }

    /**
     * The workers used are: deleteLabelsByIds enqueues LabelsRemoveShareWorker,
     * removeItemFromLabel enqueues LabelSetCoverWorker, and leaveLabel enqueues
     * LabelRemoveShareWorker; the other methods enqueue the worker matching their action.
     */
    @Override
    public LabelActionListener3 getSyncService() {
        return new LabelActionListener3() {
            @Override
            public void deleteLabelsByIds(List<Long> labelIds) {
                LabelsRemoveShareWorker.enqueue(getAppContext(), labelIds);
            }

            @Override
            public void removeStringItems(List<String> itemsToRemove, Label label, SyncSource source) {
                LabelRemoveItemsWorker.enqueue(getAppContext(), itemsToRemove, label, source);
            }

            @Override
            public void removeItemFromLabel(Long itemIdToBeSet, Label label, SyncSource source) {
                LabelSetCoverWorker.enqueue(getAppContext(), itemIdToBeSet, label, source);
            }

            @Override
            public void saveLabelChanges(Label label, SyncSource source) {
                LabelRenameWorker.enqueue(getAppContext(), label, source);
            }

            @Override
            public void deleteLabel(Label label) {
                LabelDeleteWorker.enqueue(getAppContext(), label);
            }

            @Override
            public void addItemsToLabelFromList(List<Long> itemsToAdd, Label label, SyncSource source) {
                LabelAddItemsWorker.enqueue(getAppContext(), itemsToAdd, label, source);
            }

            @Override
            public void leaveLabel(Label label) {
                LabelRemoveShareWorker.enqueue(getAppContext(), label);
            }
        };
    }

    @Override
    public IndexListener getNotifications() {
        // A method reference, so the worker's scheduleValidation signature must keep matching IndexListener.
        return ContentValidationWorker::scheduleValidation;
    }

    /**
     * The method reference defers the Context lookup until a cluster id arrives, then schedules a
     * CollageNotificationWorker for that cluster.
     */
    @Override
    public CollageNotificationDelayer getImageCollage() {
        return this::notifyCollage;
    }

    private void notifyCollage(long clusterId) {
        CollageNotificationWorker.schedule(clusterId, getAppContext());
    }

    /**
     * Feature flags come from a new NetworkStatus2 on each call.
     */
    @Override
    public FeatureFlags getFeatures() {
        return new NetworkStatus2();
    }

    @Override
    public ItemFilter getItemFilter() {
        return new AcceptAllFilter();
    }

    /**
     * A new face detector is built on each call; subscribeOn makes the subscription to
     * observeProgress happen on the RxJava IO scheduler, so a caller on the main thread does not
     * start that work itself.
     */
    @Override
    public Maybe<Integer> loadThumbnail(@NonNull Uri uri, @NonNull NonFatalErrorReporter crashReporter) {
        return ServiceProvider.createClientFaceDetector(getAppContext(), crashReporter).observeProgress(uri).subscribeOn(Schedulers.io());
    }

    @Override
    public PreferenceStore getPreferenceStore() {
        return new AndroidFileSystemInfo(getAppContext());
    }

    @Override
    public StatusListener getAppController() {
        return StatusListenerFactory.createStatusListener(getAppContext());
    }

    @Override
    public Transfer2 getUploads() {
        return OkHttpConnection.fromContextAndConfiguration(getAppContext(), getController().getConfiguration());
    }

    /**
     * Only a CursorValueReader exposes an Android Cursor that can be wrapped; for any other
     * Cursor2, including null, the method returns null, so callers must check the result.
     */
    @Override
    public Playback createPlayback(Cursor2 cursor2, SyncSource source) {
        CursorPlayback cp = null;
        if (cursor2 instanceof CursorValueReader) {
            android.database.Cursor cursor = ((CursorValueReader) cursor2).getCursor();
            cp = new CursorPlayback(cursor, source);
        }

        return cp;
    }

    @Override
    public DialogHelper getDialogs() {
        return new AndroidDialogManager();
    }

    @Override
    public Transfer2 getDownloads() {
        return OkHttpConnection.fromConfigurationOnly(getController().getConfiguration());
    }

    @Override
    public ItemSelectionCallback getSettings() {
        return ItemSelectionFactory.create(getAppContext());
    }

}
