/*
 * Builds the advanced settings tab as a scroll view and acts as the view side of a
 * SyncSettingsScreenController. initialize loads the shared services, creates the presenter,
 * inflates the advanced layout and wires its toggles and listeners, then attaches it, fills in the
 * upload status and finally asks the presenter to apply settings. The presenter reads and writes
 * the screen through the getter and setter pairs, which translate toggle states into integer
 * codes. It also calls back into methods that remove rows from the main panel or schedule and
 * cancel the lock-screen worker. The bandwidth saver section is a separate view built by
 * createConfigurable and placed into a placeholder only if it already exists when the layout is
 * wired.
 */
package com.gallavio.android.activities.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ColorFilters;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.work.lockscreen.LockScreenWorker;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SyncSettingsScreenController;
import com.gallavio.util.StringUtil;

import app.display.ConfigurableState;
import app.display.SettingsController;
import app.localization.MessageResolver;

public class AndroidSyncSettingsTab extends BaseSettingsTab implements SettingsController {

    /**
     * Created in initialize, and every click and save path goes through it, so it is null until
     * initialize has run.
     */
    private SyncSettingsScreenController presenter;

    // Container
    private LinearLayout tabContent;
    /**
     * Taken from the app initializer's main config and used both for the URL check before sending
     * the log and for jumping to the debug tool.
     */
    private AndroidDisplayManager navigator;

    private TextView        analyticsText;
    private CompoundButton  monitorToggle;
    private LinearLayout    analyticsLayout;

    /**
     * Null until createConfigurable runs; the bandwidth getters below fall back to fixed defaults
     * while it is null.
     */
    private BandwidthSaverSettingsView bandwidthSaverView;

    private TextView        uploadStatusText;

    // Advanced
    private LinearLayout    mainPanel;
    private CompoundButton  lockScreenToggle;

    private CompoundButton  viewLogToggle;
    private Button          sendLogButton;
    private CompoundButton  roamingToggle;
    private LinearLayout    roamingLayout;
    private LinearLayout    logLayout;

    // Constructors
    public AndroidSyncSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call order matters: loadServices fills controller, localizer and customization before the
     * presenter and the advanced section use them. tabContent is attached to this view before
     * refreshUploadStatus because that method looks its views up from this view, not from
     * advancedContent.
     */
    public void initialize(boolean firstSetup, Activity activity) {
        loadServices(getContext());
        presenter = new SyncSettingsScreenController(controller, this, firstSetup, activity);
        tabContent = new LinearLayout(getContext());
        tabContent.setOrientation(LinearLayout.VERTICAL);
        tabContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        navigator = AppInitializer.fromContext(getContext()).getMainConfig();
        View advancedContent = View.inflate(getContext(), R.layout.actsettingsadvanced, null);
        initAdvancedSection(advancedContent);
        initLockScreenSection(advancedContent);
        tabContent.addView(advancedContent);
        addView(tabContent);
        refreshUploadStatus();
        // Runs last, once both init methods have assigned every toggle field.
        presenter.applySettings();
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }

    @Override
    public boolean getIsMonitorEnabled() {
        return monitorToggle.isChecked();
    }

    @Override
    public void setMonitorEnabled(boolean setMonitorEnabled) {
        monitorToggle.setChecked(setMonitorEnabled);
    }

    @Override
    public int getViewLogLevel() {
        // Maps the toggle to a log level: checked gives 3 and unchecked gives 1.
        return viewLogToggle.isChecked() ? 3 : 1;
    }

    @Override
    public void setViewLogLevel(int level) {
        // Any level above 1 checks the toggle, so a level of 2 set here reads back as 3 through
        // getViewLogLevel.
        viewLogToggle.setChecked(level > 1);
    }

    @Override
    public int getRoamingStatus() {
        // Roaming codes: checked is 1 and unchecked is 2.
        return roamingToggle.isChecked() ? 1 : 2;
    }

    @Override
    public void setRoamingMode(int roamingMode) {
        // Only code 1 checks the toggle; 2 or any other value leaves it unchecked, which
        // getRoamingStatus then reports as 2.
        roamingToggle.setChecked(roamingMode == 1);
    }

    @Override
    public boolean getLockScreenBackgroundStatus() {
        return lockScreenToggle.isChecked();
    }

    @Override
    public void setLockScreenBackground(boolean enableLockScreenBackground) {
        lockScreenToggle.setChecked(enableLockScreenBackground);
    }

    @Override
    public void refreshSettings() {
        // Takes the analytics row out of the main panel and drops the reference; nothing in this
        // class adds it back.
        mainPanel.removeView(analyticsLayout);
        analyticsLayout = null;
    }

    @Override
    public void showMonitor() {
        // Detaches the send-log button from whichever ViewGroup holds it and clears the field, so
        // a second call finds null and does nothing.
        if (sendLogButton != null) {
            if (sendLogButton.getParent() instanceof ViewGroup) {
                ((ViewGroup) sendLogButton.getParent()).removeView(sendLogButton);
            }
            sendLogButton = null;
        }
    }

    @Override
    public void enableLog() {
        // Removes the roaming row from the main panel and clears its field.
        mainPanel.removeView(roamingLayout);
        roamingLayout = null;
    }

    @Override
    public void saveSettings(){
        // Nothing is persisted here; the call only removes the log-level row from the main panel
        // and clears its field.
        mainPanel.removeView(logLayout);
        logLayout = null;
    }

    @Override
    public void resetDefaults() {
        // Cancels the lock-screen worker; applyChanges is the place in this class that schedules
        // it.
        LockScreenWorker.cancel(getContext());
    }

    @Override
    public ConfigurableState createConfigurable(boolean isLocalRestoreEnabled) {
        // Builds a fresh bandwidth view on each call, replacing any earlier one, and loads it from
        // the shared configuration.
        bandwidthSaverView = new BandwidthSaverSettingsView(getContext());
        bandwidthSaverView.loadConfiguration(configuration, isLocalRestoreEnabled);
        return bandwidthSaverView;
    }

    @Override
    public int getBandwidthSaverStatus() {
        // Returns 0 while no bandwidth view exists.
        return bandwidthSaverView != null ? bandwidthSaverView.getBandwidthSaverStatus() : 0;
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        // Reports true while no bandwidth view exists.
        return bandwidthSaverView != null ? bandwidthSaverView.getBandwidthSaverLargeItemCheckBoxStatus() : true;
    }

    public void refreshUploadStatus(){
        // Looked up from this view's hierarchy, so the tab content must already be attached.
        uploadStatusText = (TextView) findViewById(R.id.settingsadvanced_uploadstatus_txt);
        Configuration configuration = Controller.getInstance().getConfiguration();
        boolean mediaUploadIsOn = configuration.isAutomaticImportEnabled();
        MessageResolver localizer = Controller.getInstance().getStorage();

        if (mediaUploadIsOn) {
            int numberOfSelectedFolders = configuration.getAutoUploadBucketIds().size();
            // The number of selected folders picks the plural form; for example, 3 selected
            // folders selects the quantity string for 3.
            uploadStatusText.setText(localizer.getQuantityString("settingsadvanced_automatic_import_enabled", numberOfSelectedFolders));
        } else {
            uploadStatusText.setText(localizer.getString("settingsadvanced_automatic_import_disabled"));
        }

        int accentColor = getResources().getColor(R.color.accent);
        ColorFilter filter = ColorFilters.createColorFilter(accentColor);
        // One listener serves both the upload container and the optional icon, so a click on
        // either opens watch-folder selection through the presenter.
        View.OnClickListener listener = v -> onUploadSettingsClicked(v);
        findViewById(R.id.settingsadvanced_upload_container).setOnClickListener(listener);

        ImageView settingsIcon = (ImageView) findViewById(R.id.img_upload_settings);
        // The icon may be absent from the layout, so it is tinted and wired only when found, while
        // the container above is used without a check.
        if (settingsIcon != null) {
            settingsIcon.setColorFilter(filter);
            settingsIcon.setOnClickListener(listener);
        }
    }

    private void onUploadSettingsClicked(View v) {
        presenter.openWatchfolderSelection();
    }

    @Override
    public void applyChanges() {
        // Schedules the lock-screen worker only when the toggle is on; an unchecked toggle does
        // not cancel anything here.
        if(lockScreenToggle.isChecked()){
            LockScreenWorker.schedule(getContext());
        }
    }

    public void finishSetup(ConsumableFlag settingsOK) {
        // Saves through the presenter before signalling settingsOK with narrow(true).
        presenter.saveChanges();
        settingsOK.narrow(true);
    }

    /**
     * Click listeners for Advanced Settings section.
     */
    private class SendLogClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The log is sent only when isValidUrl returns true. The toast text is passed in
            // for the offline case.
            if (navigator.isValidUrl(localizer.getString("no_connection_toast"))) {
                presenter.sendLog();
            }
        }
    }

    private class DebugToolTouchListener implements android.view.View.OnTouchListener {
        /**
         * Counts down across touches for the life of this listener with no timeout, so ten
         * releases spread over any span of time open the debug tool.
         */
        private int remainingTapsToGo = 10;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only finger releases count, so each tap decrements once however many move events it
            // produced.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                --remainingTapsToGo;
                if (remainingTapsToGo <= 0) {
                    navigator.goToScreen(Controller.ScreenID.DEBUG_TOOL_ID);
                    // Resets the counter so the next visit again needs ten taps.
                    remainingTapsToGo = 10;
                }
            }
            // Returning false leaves the event unconsumed, so the header's normal touch and click
            // handling still runs.
            return false;
        }
    }

    /**
     * Initializes the Lock screen setting
     */
    private void initLockScreenSection(View advancedContent){
        lockScreenToggle = (CompoundButton) advancedContent.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt);
        TextView text = (TextView) advancedContent.findViewById(R.id.settingsadvanced_lockScreenBackground_text);
        TextView title = (TextView) advancedContent.findViewById(R.id.settingsadvanced_lockScreenBackground_title);
        // API level 24 and above get lock-screen wording; older levels get wallpaper wording for
        // the same toggle.
        if(Build.VERSION.SDK_INT >= 24){
            text.setText(R.string.settings_set_lockscreen_text);
            title.setText(R.string.settings_set_lockscreen_title);
        }else{
            text.setText(R.string.settings_set_wallpaper_text);
            title.setText(R.string.settings_set_wallpaper_title);
        }
    }

    /**
     * Initializes the Advanced Settings tab elements.
     */
    private void initAdvancedSection(View advancedContent) {
        mainPanel = (LinearLayout) advancedContent.findViewById(R.id.settingsadvanced_layMainPanel);
        // Send log button
        logLayout = (LinearLayout) advancedContent.findViewById(R.id.settingsadvanced_laylog);
        viewLogToggle = (CompoundButton) advancedContent.findViewById(R.id.settingsadvanced_tglloglevel);
        sendLogButton = (Button) advancedContent.findViewById(R.id.settingsadvanced_btnsendlog);
        sendLogButton.setOnClickListener(new SendLogClickListener());
        // Roaming options
        String portalUrl = StringUtil.extractHost(customization.getPortalUrl(), StringUtil.getScheme(customization.getPortalUrl()));
        roamingLayout = (LinearLayout) advancedContent.findViewById(R.id.settingsadvanced_layroaming);
        roamingToggle = (CompoundButton) advancedContent.findViewById(R.id.settingsadvanced_btnroaming);
        TextView roamingText = (TextView) advancedContent.findViewById(R.id.settingsadvanced_lblroaming);
        // The roaming label may be missing from the layout, unlike the analytics label below,
        // which is used without a check.
        if (roamingText != null) {
            roamingText.setText(StringUtil.replaceAllOccurrences(localizer.getString("settings_lblroamingtext"),"${PORTAL_URL}",portalUrl));
        }
        // Analytics
        analyticsLayout = (LinearLayout) advancedContent.findViewById(R.id.settingsadvanced_layanalytics);
        analyticsText = (TextView) advancedContent.findViewById(R.id.settingsadvanced_lblanalytics);
        monitorToggle = (CompoundButton) advancedContent.findViewById(R.id.settingsadvanced_btnanalytics);
        analyticsText.setText(StringUtil.replaceAllOccurrences(localizer.getString("settings_spianalytics_desc"), "${PORTAL_URL}",portalUrl));


        // Attaches the bandwidth view only if createConfigurable ran before this point; otherwise
        // the placeholder stays empty.
        if (bandwidthSaverView != null) {
            FrameLayout container = (FrameLayout)advancedContent.findViewById(R.id.settingsadvanced_bandwidth_placeholder);
            container.addView(bandwidthSaverView);
        }

        View logHeader = advancedContent.findViewById(R.id.settingsadvanced_lbllogleveltitle);
        // Made clickable so the header receives the whole touch sequence, including the ACTION_UP
        // events the debug listener counts.
        logHeader.setClickable(true);
        logHeader.setOnTouchListener(new DebugToolTouchListener());
    }

}
