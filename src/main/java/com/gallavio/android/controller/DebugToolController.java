/*
 * Builds the list of entries for the debug screen and runs whichever one the user picks. The
 * constructor keeps the screen and controller and caches four collaborators taken from the
 * controller. initialize sets up the action bar and hands the list from buildOptions to the
 * screen, and onOptionSelected calls the chosen entry's execute directly. Each entry is a
 * DebugOption subclass whose title doubles as its toString. The entries touch logging, scheduled
 * work, storage tables, identifiers and tokens, sync state and analytics flags, and show results
 * in a message, a dialog, the clipboard or only the log. Blocking lookups run on the io scheduler
 * and report back on the Android main thread.
 */
package com.gallavio.android.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.gallavio.android.InAppUpdate;
import com.gallavio.android.InvitationToRate;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.work.collage.CollageNotificationWorker;
import com.gallavio.android.work.jalrinix.JalriNixWorker;
import com.gallavio.android.work.jalrinix.RemoteJalriNixCheckWorker;
import com.gallavio.android.work.puzzle.PuzzleNotificationWorker;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogHelper;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableSchema;
import com.gallavio.client.storage.TableUtils;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.tagging.batch.ClientBatchTaggingItemsStats;
import com.gallavio.util.AndroidLogger;
import com.gallavio.util.CompositeLogger;
import com.gallavio.util.LogWriter;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import auth.AuthManager;
import auth.Token;
import app.bus.MessageBus;
import app.contacts.sync.ContactsSyncManager;
import app.plugins.SourceManager;
import app.factory.ServiceProvider;
import app.display.ScreenNavigator;
import analytics.AnalyticsManager;
import app.family.FamilyPlugin;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.mediametadata.MediaMetadataUtils;
import network.NetworkLogging;
import app.push.HighlightsPushNotificationHandler;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.syvebex.SyveBexCustomization2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Controller of the debug tool screen: builds the list of debug options and runs the selected one.
 */
public class DebugToolController {
    protected final String tag;
    private final AndroidDebugToolScreen screen;
    /**
     * Kept for the entries that need the static-free DialogHelper from getConnectionManager(), the
     * labels and the message helper.
     */
    private final Controller controller;
    /**
     * The ScreenNavigator returned by controller.getConnectionProvider(); entries use it for
     * one-line showMessage calls and for screen navigation.
     */
    private final ScreenNavigator displayManager;
    private final Configuration configuration;
    /**
     * The SourceManager returned by controller.getTaskQueue(); it supplies the sources, the root
     * source and the family plugin that several entries read.
     */
    private final SourceManager dataManager;

    public DebugToolController(AndroidDebugToolScreen screen, Controller controller) {
        tag = "AndroidDebugToolScreenController";
        this.screen = screen;
        this.controller = controller;
        // These are read once here, so the controller must already hold them when the screen
        // creates this controller.
        displayManager = controller.getConnectionProvider();
        configuration = controller.getConfiguration();
        dataManager = controller.getTaskQueue();
    }

    /**
     * List order is display order. A new set of entry objects is created on every call, so entries
     * that capture state in fields see the state at build time.
     */
    private Vector<DebugOption> buildOptions() {
        Vector<DebugOption> options = new Vector<>();
        options.add(new ToggleLogcatOption());
        options.add(new EnableMlKitEasterEggOption());
        options.add(new SyveBexStatusOption());
        options.add(new ShowScreenSizeOption());
        options.add(new ResetWorkManagerOption());
        options.add(new ToggleNetworkLoggingOption());
        options.add(new LogSdCardFilesOption());
        options.add(new LoadSampleWebViewOption());
        options.add(new LogLastCrashReportOption());
        options.add(new LogStoragesOption());
        options.add(new ToggleBusVerboseModeOption());
        // One RetrieveMetadataOption is inserted here for each source that is active at build
        // time. Example: with three sources of which two are active, two "Retrieve item from …"
        // entries appear between the bus toggle and the folder metadata entry. A source that
        // becomes active later only gets an entry after the list is rebuilt.
        Enumeration<BaseSource> sources = dataManager.getSources();
        while (sources.hasMoreElements()) {
            BaseSource source = sources.nextElement();
            if (source.isActive()) {
                options.add(new RetrieveMetadataOption(source));
            }
        }
        options.add(new LogFoldersMetadataOption());
        options.add(new LogFamilyMetadataOption());
        options.add(new LogFamilyMembersOption());
        options.add(new LogFamilyInvitesOption());
        options.add(new RetrievePackageInfoOption());
        options.add(new GetDeviceIdOption());
        options.add(new LogLabelsMetadataOption());
        options.add(new LogLabelsMembershipMetadataOption());
        options.add(new TriggerOauthTokenRefreshOption());
        options.add(new ShowAdvertisingIdOption());
        options.add(new ShowCloudTokenOption());
        options.add(new ResetContactSyncAnchorOption());
        options.add(new TriggerContactsSyncOption());
        options.add(new RefreshRemoteConfigOption());
        options.add(new GetFirebaseInstanceIdOption());
        options.add(new GetFirebaseInstanceTokenOption());
        options.add(new GetAuthenticationTypeOption());
        options.add(new ShowInvitationToRateOption());
        options.add(new EnableInvitationToRateTimingOption());
        options.add(new CrashAppOption());
        options.add(new RunJalriNixOption());
        options.add(new RunRemoteJalriNixCheckOption());
        options.add(new ShowNewPuzzleOption());
        options.add(new RunPuzzleNotificationOption());
        options.add(new CollageNotificationOption());
        options.add(new SimulateLogoutOption());
        options.add(new InAppUpdateInfoOption());
        options.add(new ToggleEventDebugOption());
        options.add(new SignatureHashKeyOption());
        options.add(new SampleHighlightNotificationOption());
        return options;
    }

    /**
     * Must run before any entry can be chosen, since the screen has no options until setOptions is
     * called.
     */
    public void initialize() {
        screen.getSupportActionBar().setTitle("Debug Tool");
        screen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        screen.setOptions(buildOptions());
    }

    /**
     * Runs the entry on the calling thread. Any exception that execute throws, such as the one
     * from CrashAppOption, passes straight out to the caller.
     */
    public void onOptionSelected(DebugOption option) {
        option.execute();
    }

    /**
     * Handles three shapes of the global log writer: a CompositeLogger, whose AndroidLogger child
     * is added or removed; a single non-logcat writer, which gets wrapped; and a writer that is
     * already an AndroidLogger, which is left alone.
     */
    private class ToggleLogcatOption extends DebugOption {
        private LogWriter createLogcatWriter() {
            // Each enable creates a fresh AndroidLogger with a fixed tag rather than reusing an
            // earlier instance.
            return new AndroidLogger("ExampleSync");
        }

        private boolean isLogcatWriter(LogWriter writer) {
            return writer instanceof AndroidLogger;
        }

        @Override
        public String getTitle() {
            return "Toggle logcat";
        }

        @Override
        public void execute() {
            LogWriter writer = Logger.getLogWriter();
            AndroidLogger logcatWriter = null;
            String message = null;
            if (writer instanceof CompositeLogger) {
                CompositeLogger compositeLogger = (CompositeLogger) writer;
                // Only the first AndroidLogger child found is removed, so a composite holding two
                // of them still logs to logcat after one toggle.
                for (LogWriter child : compositeLogger.getLoggers()) {
                    if (isLogcatWriter(child)) {
                        logcatWriter = (AndroidLogger) child;
                        break;
                    }
                }
                // No logcat child means the toggle turns logcat on; finding one turns it off.
                if (logcatWriter == null) {
                    compositeLogger.addLogger(createLogcatWriter());
                    message = "Logcat enabled";
                } else {
                    compositeLogger.removeLogger(logcatWriter);
                    message = "Logcat disabled";
                }
            } else if (!isLogcatWriter(writer)) {
                // Wrap the current writer so logcat is added next to it
                CompositeLogger compositeLogger = new CompositeLogger();
                compositeLogger.addLogger(createLogcatWriter());
                compositeLogger.addLogger(writer);
                // The current log level is passed back so re-installing the writer does not change
                // it. message stays null in this branch, so no message is shown for this first
                // enable.
                Logger.initLog(compositeLogger, Logger.getLogLevel());
            } else {
                // A writer that is itself an AndroidLogger is the only sink, so it is reported
                // instead of being removed.
                message = "Logcat is enabled by default";
            }
            if (message != null) {
                displayManager.showMessage(message);
            }
        }
    }

    private class EnableMlKitEasterEggOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Enable ML Kit easter egg";
        }

        @Override
        public void execute() {
            // Sets a static flag on SourceHolderFragment. This entry only ever sets it to true and
            // never clears it.
            SourceHolderFragment.mlkitEasterEggEnabled = true;
            displayManager.showMessage("ML Kit easter egg enabled");
        }
    }

    private class SyveBexStatusOption extends DebugOption {
        private String buildStatus(SyveBexCustomization2 config, ClientBatchTaggingItemsStats stats) {
            // Builds an HTML fragment of bold labels separated by <br>. isEnabled().blockingGet()
            // waits for its result, which is why execute runs this method on the io scheduler and
            // never on the main thread.
            return "<b>Enabled</b>: " + String.valueOf(config.isEnabled().blockingGet()) + "<br><b>Tagging after opt-in only</b>: "
                    + config.isEnabledNow() + "<br><b>Tagging max tags per bg session</b>: " + config.getMaxFailures()
                    + "<br><b>Tagging max failures count per item</b>: " + config.getMaxFailures()
                    + "<br><b>Processed</b>: " + stats.getProcessedCount()
                    + "<br><b>Pending</b>: " + stats.getPendingCount()
                    + "<br><b>Temporary failed</b>: " + stats.getRetryableCount()
                    + "<br><b>Permanent failed</b>: " + stats.getMaxFailuresCount();
        }

        private void showStatus(String status) {
            // The status string goes to the DialogHelper from getConnectionManager, which takes
            // the screen as well as the text.
            controller.getConnectionManager().showMessage(screen, status);
        }

        @Override
        public String getTitle() {
            return "Client tagging status";
        }

        @Override
        public void execute() {
            // The stats object and the config each get their own SyveBexCustomization instance
            // from ServiceProvider; both are created on the calling thread before the background
            // work starts.
            ClientBatchTaggingItemsStats stats = new ClientBatchTaggingItemsStats(ServiceProvider.createTaggingItemsQueue(
                    ServiceProvider.createTaggingConsentDates(screen), ServiceProvider.createSyveBexCustomization(screen)));
            SyveBexCustomization2 config = ServiceProvider.createSyveBexCustomization(screen);
            // Stats are computed off the main thread and shown on it
            io.reactivex.rxjava3.core.Single.fromCallable(() -> buildStatus(config, stats)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(this::showStatus, RxUtils.LOG_ERROR);
        }
    }

    private class ShowScreenSizeOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Show screen size";
        }

        @Override
        public void execute() {
            // Both values are in dp and are joined without a separator, e.g. a 640×360 dp
            // configuration shows "h:640w:360".
            displayManager
                    .showMessage("h:" + screen.getApplicationContext().getResources().getConfiguration().screenHeightDp
                    + "w:" + screen.getApplicationContext().getResources().getConfiguration().screenWidthDp);
        }
    }

    private class ResetWorkManagerOption extends DebugOption {
        @Override
        public String getTitle() {
            return "ResetWorkManager";
        }

        @Override
        public void execute() {
            // Cancels every unfinished WorkManager request for the app, including the periodic and
            // unique work enqueued elsewhere, not only the work that the entries below start.
            WorkManager.getInstance(screen).cancelAllWork();
        }
    }

    private class ToggleNetworkLoggingOption extends DebugOption {
        /**
         * Called only from the confirmation's Ok button.
         */
        private void enableNetworkLogging(NetworkLogging networkLogging) {
            networkLogging.setEnabled(true);
            displayManager.showMessage("Network logging is now enabled");
        }

        @Override
        public String getTitle() {
            return "Toggle network logging";
        }

        @Override
        public void execute() {
            // Gets the shared NetworkLogging through the static Controller instance and its
            // configuration, not through the controller field.
            NetworkLogging networkLogging = NetworkLogging.getInstance(screen.getApplicationContext(),
                    Controller.getInstance().getConfiguration());
            // Disabling takes effect at once. Enabling waits for the user to press Ok in the
            // confirmation. Cancel has a null action, so it leaves logging off.
            if (networkLogging.isEnabled()) {
                networkLogging.setEnabled(false);
                displayManager.showMessage("Network logging is now disabled");
            } else {
                // Enabling needs the user's confirmation
                Runnable onConfirm = () -> enableNetworkLogging(networkLogging);
                app.dialog.PlatformLocator.getDialogs()
                        .showConfirmation(screen, "Network logging",
                        "You are enabling the secure network logging. From now on the app\u2019s logs may contain personal info and some HTTP requests/responses done by the app. The secure network logging will be automatically disabled and reset after one week. You can disable it manually from this menu at any time.",
                        "Ok", onConfirm, "Cancel", null);
            }
        }
    }

    private static class LogSdCardFilesOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log sd card files";
        }

        @Override
        public void execute() {
            try {
                // Fixed path. If the directory is missing or unreadable, listFiles returns null;
                // the loop then throws and the catch block logs the exception.
                File directory = new File("/storage/extSdCard");
                Logger.info("LogExtSdCardFiles", () -> "External sd card files:");
                // Logs one line per entry with its name and whether it is writable and readable.
                for (File file : directory.listFiles()) {
                    Logger.info("LogExtSdCardFiles",
                            () -> "name=" + file.getName() + ", w=" + file.canWrite() + ", r=" + file.canRead());
                }
            } catch (Exception e) {
                Logger.error("LogExtSdCardFiles", () -> "Exception", e);
            }
        }
    }

    private class LoadSampleWebViewOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Load sample web view";
        }

        @Override
        public void execute() {
            // The keys and values are the parameters that the web view screen reads. SSL errors
            // are not ignored, the fixed URL is loaded, and "navclose" is passed as the callback.
            Map<String, Object> params = new HashMap<>();
            params.put("PARAM_IGNORE_SSL", Boolean.FALSE);
            params.put("PARAM_URL", "http://google.com");
            params.put("PARAM_TITLE", "My custom title");
            params.put("PARAM_CALLBACK", "navclose");
            // replaceScreen takes the place of the debug screen, while ShowNewPuzzleOption uses
            // goToScreen.
            displayManager.replaceScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID, params);
        }
    }

    private class LogLastCrashReportOption extends DebugOption {
        private String buildMessage() {
            // Prints "none" when the configuration has no stored crash report. Otherwise the
            // stored text follows the prefix.
            return new StringBuilder().append("Last crash stacktrace: ")
                    .append(configuration.getLastCrashReport() != null ? configuration.getLastCrashReport() : "none")
                    .toString();
        }

        @Override
        public String getTitle() {
            return "Log last crash stacktrace";
        }

        @Override
        public void execute() {
            Logger.info("LogLastCrashReportOption", () -> buildMessage());
        }
    }

    private class LogStoragesOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log storages path";
        }

        @Override
        public void execute() {
            // getAllPaths may return null. In that case only the header line is logged.
            Vector<String> storages = controller.getMessageHelper().getAllPaths();
            Logger.info("LogStoragesOption", () -> "Available storages:");
            if (storages != null) {
                for (String storage : storages) {
                    Logger.info("LogStoragesOption", () -> storage);
                }
            }
        }
    }

    private class ToggleBusVerboseModeOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Toggle bus verbose mode";
        }

        @Override
        public void execute() {
            // toggleDebug's return value is taken as the new state: true means verbose mode is now
            // on.
            if (MessageBus.getInstance().toggleDebug()) {
                displayManager.showMessage("Vorbose mode is now enabled");
            } else {
                displayManager.showMessage("Vorbose mode is now disabled");
            }
        }
    }

    private class RetrieveMetadataOption extends DebugOption {
        /**
         * The source is fixed when buildOptions creates the entry, so each entry queries only that
         * source's metadata table.
         */
        private final BaseSource source;

        public RetrieveMetadataOption(BaseSource source) {
            this.source = source;
        }

        /**
         * Pairs each column name with its value by index. Example: a two-column record (id=5,
         * name=x) gives "<b>id</b>: 5<br><b>name</b>: x", with no trailing <br>. A record of size
         * zero gives an empty string.
         */
        private String formatRecord(Record record) {
            StringBuilder builder = new StringBuilder();
            TableSchema schema = record.getSchema();
            for (int i = 0; i < record.getSize(); i++) {
                builder.append("<b>");
                builder.append(schema.getColumnName(i));
                builder.append("</b>");
                builder.append(": ");
                builder.append(record.getValue(i));
                if (i < record.getSize() - 1) {
                    builder.append("<br>");
                }
            }
            return builder.toString();
        }

        /**
         * Receives the text typed in the input dialog. A missing record shows "Item not found".
         * Any Throwable from the lookup is logged and shown as "Error: " plus its message.
         */
        private void showItem(String itemId) {
            DialogHelper dialogHelper = controller.getConnectionManager();
            try {
                Record record = findItem(itemId);
                if (record == null) {
                    dialogHelper.showMessage(screen, "Item not found");
                } else {
                    // The record is formatted twice, once for the log and once for the dialog.
                    Logger.info("RetrieveMetadataOption", () -> "Item metadata: " + formatRecord(record));
                    dialogHelper.showMessage(screen, formatRecord(record));
                }
            } catch (Throwable e) {
                Logger.error("RetrieveMetadataOption", () -> "Failed to retrieve item metadata", e);
                dialogHelper.showMessage(screen, "Error: " + e.getMessage());
            }
        }

        // Looks the id up as a local id first, then as a remote one
        private Record findItem(String itemId) {
            Record record = null;
            try {
                // A numeric id is first tried as a local key. Example: "123" is looked up as key
                // 123. Input such as "abc" throws NumberFormatException, and the lookup goes on
                // with the string itself.
                record = app.mediametadata.MediaMetadataUtils.findItemByKey(Long.parseLong(itemId), source.getMetadataTable());
            } catch (NumberFormatException e) {
                // Not a local id, so only the remote lookup applies
            }
            // A guid lookup also runs when a numeric id finds no local record, so "123" is next
            // tried as a remote guid.
            return record == null ? app.mediametadata.MediaMetadataUtils.findItemByGuid(itemId, source.getMetadataTable()) : record;
        }

        @Override
        public String getTitle() {
            // Including the source name keeps the per-source entries apart in the list.
            return "Retrieve item from " + source.getName();
        }

        @Override
        public void execute() {
            // The dialog starts with an empty value and passes what the user confirms to showItem.
            app.dialog.PlatformLocator.getDialogs()
                    .showInputDialog((app.display.BaseScreen) screen, "Type item id (local or remote)", "", false, "Ok", this::showItem, null, null);
        }
    }

    private class LogFoldersMetadataOption extends DebugOption {
        public LogFoldersMetadataOption() {}

        @Override
        public String getTitle() {
            return "Log metadata for folders";
        }

        @Override
        public void execute() {
            Logger.info("LogFoldersMetadataOption", () -> "Current metadata for folders:");
            // The root source's table may be null, and that case is logged instead of being
            // dumped.
            Table table = dataManager.getRootSource().getTable();
            if (table == null) {
                Logger.info("LogFoldersMetadataOption", () -> "No metadata for this folder");
            } else {
                Logger.info("LogFoldersMetadataOption", () -> TableUtils.dump(table));
            }
        }
    }

    private class LogFamilyMetadataOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log family metadata ";
        }

        @Override
        public void execute() {
            Logger.info("LogFamilyMetadataOption", () -> "Current family metadata ");
            Table table = dataManager.getFamilyPlugin().getMetadataTable();
            if (table == null) {
                Logger.info("LogFamilyMetadataOption", () -> "No metadata for family");
            } else {
                try {
                    // The table must be opened before its columns and rows are read. The first log
                    // line lists the column names joined by ", ", and each row is then logged
                    // through its toString.
                    table.open();
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        builder.append(table.getColumnName(i));
                        if (i < table.getColumnCount() - 1) {
                            builder.append(", ");
                        }
                    }
                    Logger.info("LogFamilyMetadataOption", builder::toString);
                    Cursor2 cursor = table.queryAll();
                    while (cursor.hasMoreElements()) {
                        Logger.info("LogFamilyMetadataOption", cursor.nextElement()::toString);
                    }
                    cursor.close();
                } catch (Throwable e) {
                    // Any failure while opening or querying is logged at info level with the
                    // exception message appended directly after the text.
                    Logger.info("LogFamilyMetadataOption", () -> "Cannot open and query metadata" + e.getMessage());
                }
            }
        }
    }

    private class LogFamilyMembersOption extends DebugOption {
        /**
         * This field initializer runs when buildOptions creates the entry, so the family source is
         * the one that existed at initialize time.
         */
        private final FamilyPlugin familyManager = dataManager.getFamilySource();

        public LogFamilyMembersOption() {}

        @Override
        public String getTitle() {
            return "Log family members";
        }

        @Override
        public void execute() {
            Logger.info("LogFamilyMembersOption", () -> "Family members:");
            // Dumps the whole owner lookup table as one log entry.
            Table table = familyManager.getOwnerLookup().getTable();
            Logger.info("LogFamilyMembersOption", () -> TableUtils.dump(table));
        }
    }

    private class LogFamilyInvitesOption extends DebugOption {
        private final FamilyPlugin familyManager = dataManager.getFamilySource();

        public LogFamilyInvitesOption() {}

        @Override
        public String getTitle() {
            return "Log family invites";
        }

        @Override
        public void execute() {
            Logger.info("LogFamilyInvitesOption", () -> "Family invites:");
            // Reads the invites table through the same family source that was captured at build
            // time.
            Table table = familyManager.getInvites().getTable();
            Logger.info("LogFamilyInvitesOption", () -> TableUtils.dump(table));
        }
    }

    private class RetrievePackageInfoOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Retrieve Package Information";
        }

        @Override
        public void execute() {
            Context applicationContext = screen.getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            String packageName = applicationContext.getPackageName();
            try {
                // Flags 0 asks for basic package data only: version code and name.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                int versionCode = packageInfo.versionCode;
                String versionName = packageInfo.versionName;
                // Version name and code come from the installed package. The application id and
                // flavor lines are fixed text.
                controller.getConnectionManager()
                        .showMessage(screen,
                        "App version: " + versionName + "\nVersion Code: " + versionCode + "\nPackage name: "
                        + packageName + "\nApplication id: com.example.androidsync\nFlavor: prodExample");
            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure is only logged, and nothing is shown on screen.
                Logger.warn("AndroidDebugToolScreenController", () -> "Package name not found: " + packageName);
            }
        }
    }

    private class GetDeviceIdOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Get device id";
        }

        @Override
        public void execute() {
            // The same id is written to the log and shown as a message.
            String deviceId = Controller.getInstance().getConfiguration().loadDeviceId();
            Logger.info("AndroidDebugToolScreenController", () -> "device id is " + deviceId);
            displayManager.showMessage(deviceId);
        }
    }

    private class LogLabelsMetadataOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log labels metadata";
        }

        @Override
        public void execute() {
            // A new Labels instance is created on each run, and its table is dumped as one log
            // entry.
            Logger.info("AndroidDebugToolScreenController", () -> TableUtils.dump(new Labels().getTable()));
        }
    }

    private class LogLabelsMembershipMetadataOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Log labels membership metadata";
        }

        @Override
        public void execute() {
            Logger.info("AndroidDebugToolScreenController",
                    () -> TableUtils.dump(new Labels().getItemLabelTable()));
        }
    }

    private static class TriggerOauthTokenRefreshOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Trigger Oauth token refresh";
        }

        @Override
        public void execute() {
            // Takes the current token from the AuthManager, sets its expires-in value to "0" and
            // stores it back. No network request is made here.
            AuthManager authManager = Controller.getInstance().getConfiguration().buildSyncConfig();
            Token token = authManager.getToken();
            token.setExpiresIn("0");
            authManager.setToken(token);
        }
    }

    private class ShowAdvertisingIdOption extends DebugOption {
        /**
         * Runs on the main thread because of observeOn in execute. A non-null id is shown and also
         * placed on the clipboard under the label "googleAdvertisingId".
         */
        private void showAdvertisingId(String advertisingId) {
            if (advertisingId == null) {
                app.dialog.PlatformLocator.getDialogs().showNotice(screen, "Sad news", "Unable to get advertising info", "oh \ud83d\ude1e");
            } else {
                app.dialog.PlatformLocator.getDialogs().showNotice(screen, "Here's your id", advertisingId + " (copied to clipboard)", "Got it");
                ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("googleAdvertisingId", advertisingId));
            }
        }

        @Override
        public String getTitle() {
            return "Show Google Advertising Client Id";
        }

        @Override
        public void execute() {
            // getAdvertisingIdInfo blocks, so it runs on the io scheduler. Errors go to
            // RxUtils.LOG_ERROR and are not shown.
            Observable.<String>create(emitter -> emitter.onNext(
                    AdvertisingIdClient.getAdvertisingIdInfo(screen.getApplicationContext()).getId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(this::showAdvertisingId, RxUtils.LOG_ERROR);
        }
    }

    private class ShowCloudTokenOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Show Cloud Messaging token for this device";
        }

        @Override
        public void execute() {
            // A null token shows the failure notice. Otherwise the token is shown and copied the
            // same way as the advertising id.
            String token = Controller.getInstance().getConfiguration().getGoogleCloudMessagingToken();
            if (token == null) {
                app.dialog.PlatformLocator.getDialogs().showNotice(screen, "Sad news", "Unable to get cloud token", "oh \ud83d\ude1e");
            } else {
                app.dialog.PlatformLocator.getDialogs().showNotice(screen, "Here's your cloud token", token + " (copied to clipboard)", "Got it");
                ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("cloudMessagingToken", token));
            }
        }
    }

    private static class ResetContactSyncAnchorOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Reset contact sync anchor";
        }

        @Override
        public void execute() {
            // Resets the sync state of the contacts sync source, the only thing this entry does.
            // It does not start a sync.
            ContactsSyncManager.getInstance().getSyncSource().getSyncState().reset();
        }
    }

    private static class TriggerContactsSyncOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Trigger contacts sync ";
        }

        @Override
        public void execute() {
            // Schedules a contacts sync through the manager's worker with true as the argument.
            ContactsSyncManager.getInstance().getWorker().scheduleSync(true);
        }
    }

    private class RefreshRemoteConfigOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Refresh Firebase Remote Config";
        }

        @Override
        public void execute() {
            // A forced fetch whose result is discarded, and failures are only logged.
            ServiceProvider.createRemoteConfiguration(screen).fetch(true).subscribe(RxUtils.nothingConsumer(), RxUtils.LOG_ERROR);
        }
    }

    private class GetFirebaseInstanceIdOption extends DebugOption {
        /**
         * Logs the id, puts it on the clipboard and shows it with a "(copied to clipboard)"
         * suffix.
         */
        private void copyInstanceId(String instanceId) {
            Logger.info("AndroidDebugToolScreenController", () -> "Firebase Instance Id: " + instanceId);
            ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("FirebaseInstanceId", instanceId));
            controller.getConnectionManager().showMessage(screen, instanceId + " (copied to clipboard)");
        }

        @Override
        public String getTitle() {
            return "Get Firebase Instance Id";
        }

        @Override
        public void execute() {
            // Only a success listener is attached, so a failed lookup leaves no message and no log
            // line from this entry.
            FirebaseInstallations.getInstance().getId().addOnSuccessListener(this::copyInstanceId);
        }
    }

    public class GetFirebaseInstanceTokenOption extends DebugOption {
        private void copyInstanceToken(String token) {
            Logger.info("AndroidDebugToolScreenController", () -> "Firebase Instance Token: " + token);
            ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("FirebaseInstanceToken", token));
            controller.getConnectionManager().showMessage(screen, token + " (copied to clipboard)");
        }

        @Override
        public String getTitle() {
            return "Get Firebase Instance Token";
        }

        @Override
        public void execute() {
            // Same flow as the instance id entry, using the messaging token. A failure likewise
            // produces nothing here.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::copyInstanceToken);
        }
    }

    private class GetAuthenticationTypeOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Get Authentication Type";
        }

        @Override
        public void execute() {
            // String.valueOf turns a null auth type into the text "null" instead of throwing.
            controller.getConnectionManager().showMessage(screen, String.valueOf(configuration.buildSyncConfig().getAuthType()));
        }
    }

    private class ShowInvitationToRateOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Show invitation to rate";
        }

        @Override
        public void execute() {
            // Builds a new InvitationToRate on the screen for each run and asks it to request a
            // review.
            new InvitationToRate(screen).requestReview();
        }
    }

    private static class EnableInvitationToRateTimingOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Enable timing for invitation to rate";
        }

        @Override
        public void execute() {
            // Clears the last-shown time and moves the install time back by 691200000 ms, that is
            // 8 × 24 × 3600 × 1000.
            Controller.getInstance().getConfiguration().setLastInAppRateDialogShown(0L);
            // Eight days ago
            Controller.getInstance().getConfiguration().setAppInstallationTimestamp(System.currentTimeMillis() - 691200000L);
        }
    }

    private static class CrashAppOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Crash the app using crashlytics";
        }

        @Override
        public void execute() {
            // Thrown on the calling thread from onOptionSelected, so it crashes the app unless a
            // caller catches it.
            throw new RuntimeException("Crash");
        }
    }

    private class RunJalriNixOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Run feature hint";
        }

        @Override
        public void execute() {
            // Enqueues a one-time JalriNixWorker request that starts after 10 seconds. The request
            // is not unique, so each tap adds another one with the same tag.
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(new OneTimeWorkRequest.Builder(JalriNixWorker.class)
                    .addTag("JalriNixWorker_AndroidDebugToolScreenController").setInitialDelay(10L, TimeUnit.SECONDS).build());
        }
    }

    private class RunRemoteJalriNixCheckOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Run remote feature hint check";
        }

        @Override
        public void execute() {
            // Same pattern as the entry above, for RemoteJalriNixCheckWorker with its own tag.
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(new OneTimeWorkRequest.Builder(RemoteJalriNixCheckWorker.class)
                    .addTag("RemoteJalriNixCheckWorker_AndroidDebugToolScreenController").setInitialDelay(10L, TimeUnit.SECONDS).build());
        }
    }

    private class ShowNewPuzzleOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Show new puzzle";
        }

        @Override
        public void execute() {
            // Navigates to the puzzle screen with no parameters.
            displayManager.goToScreen(Controller.ScreenID.PUZZLE_SCREEN_ID);
        }
    }

    private class RunPuzzleNotificationOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Run puzzle hint notification";
        }

        @Override
        public void execute() {
            // Each tap enqueues another delayed PuzzleNotificationWorker run tagged for this
            // screen.
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(new OneTimeWorkRequest.Builder(PuzzleNotificationWorker.class)
                    .addTag("PuzzleNotificationWorker_AndroidDebugToolScreenController").setInitialDelay(10L, TimeUnit.SECONDS).build());
        }
    }

    private class CollageNotificationOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Collage discovery notification";
        }

        @Override
        public void execute() {
            // Each tap enqueues another delayed CollageNotificationWorker run tagged for this
            // screen.
            WorkManager.getInstance(screen.getApplicationContext())
                    .enqueue(new OneTimeWorkRequest.Builder(CollageNotificationWorker.class)
                    .addTag("CollageNotificationWorker_AndroidDebugToolScreenController").setInitialDelay(10L, TimeUnit.SECONDS).build());
        }
    }

    private static class SimulateLogoutOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Simulate logout invalid credentials";
        }

        @Override
        public void execute() {
            // Posts a LogoutTrigger with the InvalidCredentials cause on the message bus. The
            // subscribers to that event carry out the logout.
            MessageBus.getInstance().post(new LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials));
        }
    }

    private class InAppUpdateInfoOption extends DebugOption {
        /**
         * Receives the text that InAppUpdate passes back and shows it in a dialog.
         */
        private void showInfo(String info) {
            controller.getConnectionManager().showMessage(screen, info);
        }

        @Override
        public String getTitle() {
            return "Get in-app update info";
        }

        @Override
        public void execute() {
            InAppUpdate.create(screen).getUpdateInfo(this::showInfo);
        }
    }

    private class ToggleEventDebugOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Toggle event debug";
        }

        @Override
        public void execute() {
            // Flips the shared static debug flag on AnalyticsManager.preferences. The message is
            // shown just before the flag changes.
            if (AnalyticsManager.preferences.isDebugMode()) {
                controller.getConnectionProvider().showMessage("Event debug disabled");
                AnalyticsManager.preferences.setDebugMode(false);
            } else {
                controller.getConnectionProvider().showMessage("Event debug enabled");
                AnalyticsManager.preferences.setDebugMode(true);
            }
        }
    }

    private class SignatureHashKeyOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Get signature hash key";
        }

        @Override
        public void execute() {
            try {
                // The helper wraps the screen, so the package name and manager it reads belong to
                // this app.
                List<String> hashKeys = new AppSignatureHelper(screen).getAppSignatures();
                for (String hashKey : hashKeys) {
                    Logger.info("GetSignatureHashKey", () -> "Hash key: " + hashKey);
                }
                // All hashes are shown joined by single spaces. A failure is only logged.
                controller.getConnectionManager().showMessage(screen, StringUtil.join(hashKeys, " "));
            } catch (Exception e) {
                Logger.error("GetSignatureHashKey", () -> "Failed to compute signature hash key", e);
            }
        }
    }

    private class SampleHighlightNotificationOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Trigger sample highlight notification";
        }

        @Override
        public void execute() {
            // Reads the labels table held by the controller, not a new Labels instance.
            Table table = controller.getLabels().getTable();
            // Looks for a label record whose origin column holds FLASHBACK and takes its guid.
            Record flashback = MediaMetadataUtils.findRecord("origin", Labels.Origin.FLASHBACK.toString(), table);
            String guid = flashback != null ? flashback.getString(flashback.getColumnIndex("guid")) : null;
            // When no such label or guid exists, nothing happens and no message is shown.
            if (guid != null) {
                HighlightsPushNotificationHandler.getInstance().start(guid, "1");
            }
        }
    }

    /**
     * An entry of the debug tool list; its title is what the list shows.
     */
    public abstract static class DebugOption {
        /**
         * Anything that renders an option through toString shows its title.
         */
        @Override
        @NotNull
        public String toString() {
            return getTitle();
        }

        /**
         * Also used as the list text through toString, so it must not return null.
         */
        public abstract String getTitle();

        /**
         * Called directly from onOptionSelected on the caller's thread. Blocking work has to move
         * to another scheduler, as several entries do.
         */
        public abstract void execute();
    }

    /**
     * Extends ContextWrapper so that getPackageName and getPackageManager resolve through the
     * wrapped context.
     */
    private static class AppSignatureHelper extends ContextWrapper {
        public AppSignatureHelper(Context context) {
            super(context);
        }

        // Short app hash: the first 11 characters of the base64 SHA-256 of package name and signature
        private static String hash(String packageName, String signature) throws Exception {
            // The input is the package name, one space and the signature text. SHA-256 gives 32
            // bytes and the first 9 are kept. Base64 turns 9 bytes (72 bits) into 12 characters
            // with no padding, and substring keeps the first 11.
            String appInfo = packageName + " " + signature;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(Arrays.copyOfRange(messageDigest.digest(), 0, 9),
                    Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11);
        }

        public List<String> getAppSignatures() throws Exception {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Signature[] signatures;
            // On API 28 and later the signing data comes from SigningInfo. With several signers
            // the current APK signers are used; with one signer the certificate history is used,
            // which can hold more than one certificate if the key was rotated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageManager
                        .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                // Before API 28 the legacy signatures field is read.
                signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            List<String> hashes = new ArrayList<>();
            // A null signature array gives an empty list, so the caller then shows an empty
            // message.
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // Each signature's hex text from toCharsString is hashed together with the
                    // package name, one hash per signature.
                    hashes.add(hash(packageName, signature.toCharsString()));
                }
            }
            return hashes;
        }
    }
}
