/*
 * Base view for a single sync source row. The constructor inflates the layout chosen by
 * getLayoutResource, finds the title, on/off toggle, icon and description views, and routes every
 * toggle change to onCheckedChanged. When autoSave is on, a change writes the toggle state into
 * the contacts sync manager's settings and then calls onEnabledAction or onDisabled.
 * applyConfiguration loads the toggle from those same settings when a local restore is enabled.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import app.contacts.sync.ContactsSyncManager;
import app.display.ObjectWrapper;
import app.localization.MessageResolver;

public abstract class BaseSourceSettingsView extends LinearLayout {

    protected boolean autoSave;
    protected CompoundButton toggle;
    protected TextView titleText;
    protected ImageView iconView;
    protected TextView descriptionText;
    protected String portalUrl;

    protected MessageResolver localizer;
    protected AndroidCustomization sourceStore;

    /**
     * Called from the base constructor, so an override runs before the subclass's own fields are
     * initialized and must not depend on them.
     */
    protected int getLayoutResource() {
        return R.layout.vwsettingssource;
    }

    protected abstract void onEnabledAction();

    public BaseSourceSettingsView(Context context) {
        super(context);

        AppInitializer appServices = AppInitializer.fromContext(context);
        localizer = appServices.getLocalization();
        sourceStore = appServices.getStorage();

        setOrientation(LinearLayout.VERTICAL);

        View inflatedView = View.inflate(getContext(), getLayoutResource(), null);
        titleText = (TextView) inflatedView.findViewById(R.id.sourcebasicsettings_lblSourceName);
        toggle = (CompoundButton) inflatedView.findViewById(R.id.sourcebasicsettings_btnOnOff);
        iconView = (ImageView) inflatedView.findViewById(R.id.sourcebasicsettings_imgSourceIcon);
        descriptionText = (TextView) inflatedView.findViewById(R.id.sourcebasicsettings_lblDesc);
        addView(inflatedView);

        // setChecked fires this listener whenever the state changes, so programmatic changes made
        // through setButtonCheckedStatus also reach onCheckedChanged.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(buttonView, isChecked));
        portalUrl = StringUtil.extractHost(sourceStore.getPortalUrl(), StringUtil.getScheme(sourceStore.getPortalUrl()));
    }

    public void applyConfiguration(Configuration configuration, boolean isLocalRestoreEnabled) {
        // The lambda defers building the trace message until the logger needs it.
        AppLogger.traceWith("AndroidSourceSettingsView", () -> describeLoad(isLocalRestoreEnabled));
        // Without a local restore the toggle keeps its current state.
        if (isLocalRestoreEnabled) {
            setButtonCheckedStatus(ContactsSyncManager.getInstance().getSettings().isEnabled());
        }
    }

    private static String describeLoad(boolean isLocalRestoreEnabled) {
        return isLocalRestoreEnabled ? "loadSettings from scratch" : "loadSettings";
    }

    public boolean getEnabled() {
        return toggle.isChecked();
    }

    public void applyEnabledState(Configuration configuration) {
        boolean enabled = getEnabled();
        // Writes the toggle state into the contacts sync manager's settings.
        ContactsSyncManager.getInstance().getSettings().setEnabled(enabled);
    }


    public void onShown(){ }

    protected void onCheckedChanged(boolean isChecked) {
        // With autoSave off, a toggle change stays in the UI until applyEnabledState is called
        // directly.
        if (!autoSave)
            return;

        Context context = getContext();
        AppInitializer appServices = AppInitializer.fromContext(context);
        Configuration configuration = appServices.getSettings();
        applyEnabledState(configuration);
        if (isChecked) {
            onEnabledAction();
        }
        else {
            onDisabled();
        }
    }

    protected void onDisabled(){ }

    private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        onCheckedChanged(isChecked);
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setButtonCheckedStatus(boolean status) {
        toggle.setChecked(status);
    }

    public void setIcon(ObjectWrapper iconContainer) {
        // The wrapper must hold an Integer drawable resource id; any other value fails the cast.
        int iconId = (Integer) iconContainer.getValue();
        iconView.setImageResource(iconId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }
}
