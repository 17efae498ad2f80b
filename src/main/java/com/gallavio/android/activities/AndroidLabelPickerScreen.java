/*
 * Lets the user pick an existing label, or name a new one, for the source whose plugin id arrives
 * in the intent. The activity finishes with a result that carries either the selected label or the
 * new name, along with three optional pass-through extras copied from the request. onCreate checks
 * for the plugin id, resolves localization, config and source, prepares the hint and add button,
 * and adds a LabelsFragment. The add button leads through a network check to an edit dialog.
 * CreateLabelTask then trims the name and rejects blank or already-listed names before
 * returnNewLabel finishes. Taps in the list arrive through onLabelSelected.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.BaseSource;
import com.gallavio.util.StringUtil;
import com.gallavio.util.InputFilters;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import app.display.LabelSelectionListener;
import app.display.BaseScreen;

import kotlin.Unit;

import app.localization.MessageResolver;

import app.dialog.PlatformLocator;

import app.view.clicks.ViewClicksKt;

public class AndroidLabelPickerScreen extends ScreenBasicFragmentActivity implements LabelSelectionListener {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_PICKER_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    /**
     * CreateLabelTask reads this for its name-conflict check. onDestroy clears it, and the check
     * is skipped while it is null.
     */
    private LabelsFragment labelsFragment;

    private Button addButton;

    private TextView hintView;

    private MessageResolver stringsProvider;

    /**
     * The app's main config, which serves both as the isScreenVisible check in hasNetwork and as
     * the messenger for name errors.
     */
    private AndroidDisplayManager networkChecker;

    /**
     * Null when the source manager has no source for the plugin id; setupView then hides the hint
     * and leaves the button unwired.
     */
    private BaseSource labelSource;

    /**
     * Prefills the create dialog, and is "" when the request gives no default name.
     */
    private String defaultAlbumName;

    /**
     * Assigned at the end of onCreate, before any click can reach hasNetwork.
     */
    private BaseScreen uiScreen;

    private static String sourcePluginIdMissingMessage() {
        return "Source plugin id param not found";
    }

    /**
     * Runs the task synchronously on the dialog callback's thread.
     */
    private void createLabelFromName(String labelName) {
        AndroidLabelPickerScreen.CreateLabelTask task = new AndroidLabelPickerScreen.CreateLabelTask(labelName, this);
        task.run();
    }

    /**
     * Puts the new name in the result and copies each pass-through extra only if the request had
     * it, so absent extras stay absent. The 0 default for the plugin id is never used because
     * hasExtra is checked first.
     */
    private void returnNewLabel(String newLabelName) {
        Intent data = new Intent();
        data.putExtra("RESULT_CREATE_NEW_LABEL", newLabelName);
        Intent incomingIntent = getIntent();
        if (incomingIntent.hasExtra("PARAM_ITEMS_TO_ADD")) {
            data.putStringArrayListExtra("PARAM_ITEMS_TO_ADD",
                    incomingIntent.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }
        if (incomingIntent.hasExtra("PARAM_BWS_FORCED")) {
            data.putExtra("PARAM_BWS_FORCED",
                    incomingIntent.getBooleanExtra("PARAM_BWS_FORCED", false));
        }
        if (incomingIntent.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            data.putExtra("REFRESHABLE_PLUGIN_ID_PARAM",
                    incomingIntent.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
        }
        setResult(android.app.Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Builds the dialog title from the source's label text. The confirm button calls
     * createLabelFromName, cancel has no listener, and input goes through the name filter.
     */
    private void promptCreateLabel() {

        if (!hasNetwork()) {
            return;
        }

        PlatformLocator.getDialogs().showEditDialog(
                this,
                stringsProvider.getStringForSuffix(
                        "create_label_dialog_title", labelSource.getLabel()),
                defaultAlbumName, false,
                stringsProvider.getString("dialog_create"),
                this::createLabelFromName,
                stringsProvider.getString("dialog_cancel"),
                null,
                new InputFilter[]{InputFilters.NAME_FILTER}
        );
    }

    /**
     * Lists only DEFAULT-origin labels plus joined collaborative ones, in the menu-less provider
     * mode, and excludes the requested label id when one is given.
     */
    private void showLabelsFragment(int pluginId) {
        Bundle args = new Bundle();

        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", pluginId);
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",
                new String[]{Labels.Origin.DEFAULT.toString()});
        args.putBoolean("EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE", true);
        args.putBoolean("EXTRA_IS_LABEL_PICKER", true);
        args.putString("EXTRA_LABELS_PROVIDER_TYPE",
                "PROVIDER_LABELS_LIST_NO_MENU");
        
        if (getIntent().getExtras().containsKey("EXTRA_EXCLUDED_LABEL_ID")) {
            args.putLong("EXTRA_EXCLUDED_LABEL_ID", 
                    getIntent().getExtras().getLong("EXTRA_EXCLUDED_LABEL_ID"));
        }

        labelsFragment = (LabelsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.label_picker_fragment_container);
        // A fragment already in the container, restored after recreation, is kept and the freshly
        // built arguments go unused.
        if (labelsFragment != null) {
            return;
        }

        labelsFragment = new LabelsFragment();
        labelsFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.label_picker_fragment_container, labelsFragment);
        fragmentTransaction.commit();
    }

    private void setupView() {

        if (labelSource == null) {
            hintView.setVisibility(View.GONE);
            return;
        }

        // Source types other than the three listed keep the hint text from the layout.
        switch (labelSource.getSourceType()) {
            case "gallery":
                hintView.setText(R.string.select_album_hint);
                break;
            case "docs":
                hintView.setText(R.string.select_set_hint);
                break;
            case "music":
                hintView.setText(R.string.select_playlist_hint);
                break;
        }

        addButton.setText(stringsProvider.getStringForSuffix("add_to_label_picker_add_label_button", labelSource.getLabel()));

        // The click subscription belongs to the lifecycle disposable, and errors are only logged
        // through RxUtils.
        createLifecycleDisposable().add(
                ViewClicksKt.clicks(addButton).subscribe(
                        this::onAddButtonClicked, RxUtils.logError
                )
        );
    }

    /**
     * The Unit emitted by the clicks stream carries nothing and is ignored.
     */
    private void onAddButtonClicked(Unit unit) throws Throwable {
        promptCreateLabel();
    }

    /**
     * Returns the config's isScreenVisible answer for this screen, given the localized
     * no_connection_toast text. Every create and select path stops when it is false.
     */
    public boolean hasNetwork() {
        return networkChecker.isScreenVisible(
                uiScreen,
                stringsProvider.getString("no_connection_toast")
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without a plugin id there is no source to show, so the screen logs and finishes before
        // any view is set up.
        if (!extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Logger.errorWith("AndroidLabelPickerScreen", () -> sourcePluginIdMissingMessage());
            finish();
            return;
        }

        defaultAlbumName = extras.getString("PARAM_DEFAULT_ALBUM_NAME", "");

        AppInitializer init = AppInitializer.fromContext(getApplicationContext());
        stringsProvider = init.getLocalization();
        networkChecker = init.getMainConfig();

        int pluginId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        labelSource = init.getSourceManager().getSource(pluginId);

        setContentView(R.layout.actlabelpicker);

        hintView = findViewById(R.id.label_picker_hint);
        addButton = findViewById(R.id.label_picker_add_button);
        // The hint and button must be looked up before setupView uses them.
        setupView();
        showLabelsFragment(pluginId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(stringsProvider.getString("add_to_label_picker_screen_title"));

        uiScreen = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_labelpicker, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        labelsFragment = null;
    }

    /**
     * Requires hasNetwork, then builds the same result as returnNewLabel but puts the chosen label
     * under RESULT_LABEL_SELECTED instead of a name.
     */
    @Override
    public void onLabelSelected(Label label) {

        if (!hasNetwork()) {
            return;
        }

        Intent data = new Intent();
        data.putExtra("RESULT_LABEL_SELECTED", label);
        Intent incomingIntent = getIntent();
        if (incomingIntent.hasExtra("PARAM_ITEMS_TO_ADD")) {
            data.putStringArrayListExtra("PARAM_ITEMS_TO_ADD",
                    incomingIntent.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }
        if (incomingIntent.hasExtra("PARAM_BWS_FORCED")) {
            data.putExtra("PARAM_BWS_FORCED",
                    incomingIntent.getBooleanExtra("PARAM_BWS_FORCED", false));
        }
        if (incomingIntent.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            data.putExtra("REFRESHABLE_PLUGIN_ID_PARAM",
                    incomingIntent.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes directly, with no result set, rather than going through back handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    /**
     * Validates a typed label name and either shows a message or returns it as the new label.
     */
    private class CreateLabelTask implements Runnable {

        private String labelName;
        private BaseScreen uiScreen;

        public CreateLabelTask(String labelName, BaseScreen uiScreen) {
            this.labelName = labelName;
            this.uiScreen = uiScreen;
        }

        @Override
        public void run() {

            if (!hasNetwork()) {
                return;
            }

            // The dialog passes null when dismissed without a name.
            if (labelName == null) { //canceled
                return;
            }

            // Surrounding spaces are dropped, so "  Trip " is checked and returned as "Trip".
            String newLabelName = labelName.trim();

            if (StringUtil.isBlank(newLabelName)) { //invalid album name
                String promptMessage = stringsProvider.getStringForSuffix(
                        "prompt_label_name_empty_name", labelSource.getLabel());
                networkChecker.showMessage(promptMessage);
            } else if (labelsFragment != null && labelsFragment.isLabelNameThere(newLabelName)) { //naming conflict
                String promptMessage = stringsProvider.getStringForSuffix(
                        "prompt_label_name_already_exists", labelSource.getLabel());
                networkChecker.showMessage(promptMessage);
            } else {
                returnNewLabel(newLabelName);
            }
        }
    }
}
