/*
 * Shows a two-option spinner for upload bandwidth, Wi-Fi only or Wi-Fi plus mobile, with a
 * description line and a large-item checkbox, and maps that UI to an integer bandwidth-saver
 * status. loadConfiguration reads the stored status into the spinner and checkbox and keeps it as
 * savedStatus. getBandwidthSaverStatus derives the status back from the UI; hasChanged compares
 * that result and applyConfiguration writes it. User picks arrive through the spinner listener,
 * which may ask for confirmation while uploads are pending before it applies or reverts the
 * change. Status 1 means Wi-Fi only, 2 means Wi-Fi plus mobile with large items ticked, and 0
 * means Wi-Fi plus mobile without them.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.StringUtil;

import app.dialog.PlatformLocator;
import app.display.ConfigurableState;
import app.localization.MessageResolver;

import java.util.ArrayList;
import java.util.List;

public class BandwidthSaverSettingsView extends LinearLayout implements ConfigurableState {


    /**
     * Option values stored in each BandwidthOption; the status codes are separate and are mapped
     * in getBandwidthSaverStatus and setBandwidthSaverValue.
     */
    private final int WIFI_ONLY = 0;
    private final int WIFI_MOBILE = 1;

    /**
     * Spinner entry whose toString returns the label, which the ArrayAdapter shows as the row
     * text.
     */
    private class BandwidthOption {
        public final String label;
        public final String description;
        public final int value;

        public BandwidthOption(String label, String description, int value) {
            this.label = label;
            this.description = description;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private class BandwidthOptionAdapter extends ArrayAdapter<BandwidthOption> {
        public BandwidthOptionAdapter(Context context, int tvResId, List<BandwidthOption> options) {
            super(context, tvResId, options);
        }
    }


    private BandwidthOptionAdapter adapter;
    private TextView descriptionText;
    private CheckBox largeItemCheckBox;
    private Spinner spinner;
    /**
     * Status read by loadConfiguration and kept as the baseline for hasChanged.
     */
    private int savedStatus;
    private int initialIndex = -1;
    /**
     * Position the listener treats as current; a callback for this same position is ignored, which
     * keeps revertSelection from re-running the change logic.
     */
    private int selectedIndex = -1;
    /**
     * Stays true until the first selection callback, which only records the baseline position.
     */
    private boolean selectionEnabled = true;

    public BandwidthSaverSettingsView(Context context) {
        super(context);
        AppInitializer services = AppInitializer.fromContext(getContext());
        MessageResolver localizer = services.getLocalization();
        Customization customization = services.getStorage();
        Configuration configuration = services.getSettings();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View innerView = inflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        addView(innerView);

        descriptionText = (TextView) findViewById(R.id.settings_lblbandwidthitemdescription);
        largeItemCheckBox = (CheckBox) findViewById(R.id.settings_lblbandwidthlargeitem);

        spinner = (Spinner) innerView.findViewById(R.id.settings_spibandwidthsaver);
        spinner.setPrompt(localizer.getString("settings_spibandwidthprompt"));
        String portalUrl = StringUtil.extractHost(customization.getPortalUrl(), StringUtil.getScheme(customization.getPortalUrl()));

        List<BandwidthOption> options = new ArrayList<BandwidthOption>();

        options.add(new BandwidthOption(localizer.getString("settings_spibandwidthwifionly"), StringUtil.replaceAllOccurrences(localizer.getString("settings_spibandwidthwifionly_desc"),"${PORTAL_URL}",portalUrl), WIFI_ONLY));
        options.add(new BandwidthOption(localizer.getString("settings_spibandwidthwifimobile"), StringUtil.replaceAllOccurrences(localizer.getString("settings_spibandwidthwifimobile_desc"),"${PORTAL_URL}",portalUrl),WIFI_MOBILE));

        String largeItemText = localizer.getString("settings_lblbandwidthlargeitem");
        // Replaces ${N} with the configured large-item size limit, formatted with the localized
        // KB, MB or GB unit.
        largeItemText = StringUtil.replaceAllOccurrences(largeItemText, "${N}", StringUtil.formatFileSize(customization.getBandwidthSaverLargeItemsMaxFileSize(),
                localizer.getString("accountsettings_unitsKB"),
                localizer.getString("accountsettings_unitsMB"),
                localizer.getString("accountsettings_unitsGB")));

        largeItemCheckBox.setText(largeItemText);

        adapter = new BandwidthOptionAdapter(context,R.layout.vwspinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // The first callback, which the spinner sends for its initial selection,
                        // only stores the position and turns this branch off.
                        if (selectionEnabled) {
                            selectedIndex = position;
                            selectionEnabled = false;
                            return;
                        }
                        // Reselecting the current position does nothing, and this includes the
                        // callback caused by revertSelection.
                        if (position == selectedIndex) {
                            return;
                        }
                        BandwidthOption selectedItem =  (BandwidthOption) parent.getItemAtPosition(position);
                        // The change is wrapped in runnables so the confirm dialog can apply it on
                        // continue or restore the old position on cancel.
                        Runnable positiveAction = () -> applyChange(selectedItem, configuration, position);
                        Runnable negativeAction = () -> revertSelection();
                        // Blocks the calling thread until the pending-upload count arrives.
                        int uploadingCount = queryUploadingCount();
                        boolean shouldConfirm = shouldConfirm(selectedItem, uploadingCount);
                        if (shouldConfirm) {
                            // The pending count selects the plural form of the warning message.
                            String message = localizer.getQuantityString("bws_changed_with_uploading_items", uploadingCount);
                            String positiveTitle = localizer.getString("dialog_continue");
                            String negativeTitle = localizer.getString("dialog_cancel");
                            PlatformLocator.getDialogs().showConfirmDialog(context, null, message, positiveTitle, positiveAction, negativeTitle, negativeAction);
                        }
                        else {
                            applyChange(selectedItem, configuration, position);
                        }
                    }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
    }

    private int queryUploadingCount() {
        PendingUploadRepository pendingUploadRepository = PendingUploadRepository.getInstance(getContext());
        // blockingFirst waits for the first count the repository emits and returns it.
        return pendingUploadRepository.getCount().blockingFirst();
    }

    private boolean shouldConfirm(BandwidthOption selectedItem, int countCheck) {
        boolean changedItem = selectedIndex != initialIndex;
        boolean pickingWifiMobile = selectedItem.value == 1;
        // Asks for confirmation only when at least one upload is pending, selectedIndex differs
        // from initialIndex and the picked option has the Wi-Fi plus mobile value; moving to Wi-Fi
        // only never asks.
        return countCheck > 0 && changedItem && pickingWifiMobile;
    }

    private void applyChange(BandwidthOption selectedItem, Configuration configuration, int position) {
        // Runs only after a change is accepted: a Wi-Fi plus mobile pick shows the large-item box
        // and ticks it, while a Wi-Fi only pick hides it.
        updateDescription(selectedItem);
        updateLargeItem(selectedItem, configuration, true);
        // Stored last so later callbacks for this position are ignored and a later cancel reverts
        // to it.
        selectedIndex = position;
    }

    private void revertSelection() {
        // Moves the spinner back to the last accepted position; the callback this causes matches
        // selectedIndex and is ignored.
        spinner.setSelection(selectedIndex);
    }

    private void updateDescription(BandwidthOption item) {
        // Visibility follows the passed item's description, but the text shown is taken from the
        // spinner's current selection.
        final boolean hasValidDescription = StringUtil.isNotBlank(item.description);
        if (hasValidDescription) {
            descriptionText.setVisibility(View.VISIBLE);
            BandwidthOption selectedItem = adapter.getItem(spinner.getSelectedItemPosition());
            descriptionText.setText(selectedItem.description);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    private void refreshLargeItem(BandwidthOption item, Configuration configuration) {
        updateLargeItem(item, configuration, false);
    }

    private void updateLargeItem(BandwidthOption item, Configuration configuration, boolean fromUserChange) {
        boolean largeItemAvailable = item.value == WIFI_MOBILE;
        largeItemCheckBox.setVisibility(largeItemAvailable ? View.VISIBLE : View.GONE);
        if (largeItemAvailable) {
            // A user change ticks the box by passing 2; a refresh uses the stored status instead,
            // so the box is ticked only when that status is 2.
            int selectionStatus = fromUserChange
                ? 2
                : configuration.getBandwidthSaverStatus();
            setBandwidthSaverLargeItem(selectionStatus);
        }
    }

    private void setBandwidthSaverLargeItem(int largeItemStatus) {
        // Only status 2 ticks the box.
        boolean selected = largeItemStatus == 2;
        largeItemCheckBox.setChecked(selected);
    }

    private void setBandwidthSaverValue(int bandwidthSaverStatus) {
        // Status 1 selects Wi-Fi only, while 0, 2 and any other value select Wi-Fi plus mobile;
        // for example, a stored 2 picks the mobile entry and setBandwidthSaverLargeItem then ticks
        // the box.
        int target = bandwidthSaverStatus == 1 ? WIFI_ONLY : WIFI_MOBILE;
        for (int i = 0; i < adapter.getCount(); i++) {
            BandwidthOption item = adapter.getItem(i);
            if (item.value == target) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public boolean hasChanged() {
        // True when the status derived from the UI differs from the loaded one; for example,
        // loaded 2 and then unticking the box gives 0, which counts as a change.
        int status = getBandwidthSaverStatus();
        return savedStatus != status;
    }

    @Override
    public void applyConfiguration(Configuration configuration) {
        int status = getBandwidthSaverStatus();
        configuration.setBandwidthSaverStatus(status);
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus(){
        return largeItemCheckBox.isChecked();
    }


    public int getBandwidthSaverStatus() {
        // getSelectedItem must not return null here, so the adapter needs a selection before this
        // is called.
        BandwidthOption selectedItem = (BandwidthOption) spinner.getSelectedItem();
        int selectedValue = selectedItem.value;
        boolean isLargeItemSelected = largeItemCheckBox.isChecked();
        // Wi-Fi only gives 1 whatever the checkbox shows; Wi-Fi plus mobile gives 2 when the box
        // is ticked and 0 when it is not.
        if (selectedValue == 0) {
            return 1;
        }
        else if (selectedValue == 1 && isLargeItemSelected) {
            return 2;
        }
        else {
            return 0;
        }
    }

    public void loadConfiguration(Configuration configuration, boolean firstSetup) {
        int initialStatus = configuration.getBandwidthSaverStatus();

        savedStatus = initialStatus;
        // Selects the matching option and sets the checkbox from the same stored status before the
        // description and visibility are refreshed.
        setBandwidthSaverValue(savedStatus);
        setBandwidthSaverLargeItem(savedStatus);

        BandwidthOption selectedItem = adapter.getItem(spinner.getSelectedItemPosition());
        updateDescription(selectedItem);
        // Shows or hides the checkbox for the selected option and, when it is shown, sets it from
        // the configuration again.
        refreshLargeItem(selectedItem, configuration);
    }
}
