/*
 * Screen for turning automatic upload on or off and choosing which local media folders feed it.
 * refresh() sets the global switch, its label and the folder list container from the
 * configuration's auto-upload flag. It then subscribes to the local media source's folder stream
 * and, on the main thread, wraps the result in a new adapter. Each row's switch shows whether its
 * folder id is among the configured auto-upload bucket ids, and writes changes through the folder
 * handler on an IO thread. Toggling the global switch stores the flag and calls refresh() again,
 * so each toggle starts a new folder subscription.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.factory.ServiceProvider;
import app.localization.MessageResolver;
import app.watchfolder.WatchFolderBucket;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WatchFolderSelectionScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.AbstractFolderList;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class AndroidWatchfolderSelectionScreen extends ScreenBasicFragmentActivity {
	private WatchFolderSelectionScreenController lifecycleHelper;
	/**
	 * Backing list for the adapter. Each load replaces it, and updateNoFolderVisibility replaces
	 * it again with the source's current folders; the adapter keeps the list it was built with.
	 */
	private List<WatchFolderBucket> watchfolders = new ArrayList<>();
	private ListView		watchfoldersListView;
	private View listContainer;
	private SwitchCompat	autoUploadSwitch;
	private TextView		autoUploadLabel;
	private TextView		loadingMessageView;
	private TextView		noFolderView;

	private AbstractFolderList  bucketSource;
	private WatchFolderHandler watchfolderController;

	/**
	 * The flag is stored before refresh() because refresh() reads it back for the switch, label
	 * and list visibility. updateSwitch then sets the value the switch already has, so this
	 * listener is not called again.
	 */
	private void onAutoUploadToggled(CompoundButton buttonView, boolean isChecked) {
		Controller.getInstance().getConfiguration().setAutoUploadEnabled(isChecked);
		refresh();
	}

	private class WatchfolderAdapter extends ArrayAdapter<WatchFolderBucket> {

		/**
		 * The returned subscription is not kept: completion is ignored and errors are only logged.
		 */
		private void onBucketToggled(WatchFolderBucket b, CompoundButton buttonView, boolean isChecked) {
			watchfolderController.setFolderSelected(b.getId(),isChecked)
				.subscribeOn(Schedulers.io())
				.subscribe(RxUtils.EMPTY_ACTION, RxUtils.logError);
		}

		public WatchfolderAdapter(Context context, List<WatchFolderBucket> buckets) {
			super(context, 0, buckets);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when ListView offers no recycled view; recycled rows keep
			// their child views.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.lay_watchfolder_bucket, null);

			final WatchFolderBucket b = getItem(position);

			TextView name  = (TextView) convertView.findViewById(R.id.lay_watchfolder_buckets_name);
			CompoundButton onOff = (CompoundButton) convertView.findViewById(R.id.lay_watchfolder_buckets_switch);

			name.setText(b.getName());
			// The listener is cleared first so that setting a recycled row's state does not call
			// onBucketToggled for the bucket that row showed before, nor write the displayed value
			// back.
			onOff.setOnCheckedChangeListener(null);
			onOff.setChecked(Controller.getInstance().getConfiguration().getAutoUploadBucketIds().contains(b.getId()));

			// The lambda captures this row's bucket, so a recycled view always reports toggles
			// against the bucket it currently shows.
			onOff.setOnCheckedChangeListener((buttonView, isChecked) -> onBucketToggled(b, buttonView, isChecked));

			return convertView;
		}
	}

	/**
	 * Called from doFinally, so it runs after success, after an error, and on disposal.
	 */
	private void hideLoading() {
		loadingMessageView.setVisibility(View.GONE);
		updateNoFolderVisibility();
	}

	/**
	 * The adapter wraps the loaded list (doFinally's updateNoFolderVisibility runs only after this).
	 */
	private void onWatchfoldersLoaded(List buckets){
		watchfolders = buckets;
		updateAdapter();
	}

	private void updateAdapter()
	{
		watchfoldersListView.setAdapter(new WatchfolderAdapter(AndroidWatchfolderSelectionScreen.this,watchfolders));
	}

	/**
	 * The empty-state text depends on the source's current folders, not on the list just loaded:
	 * zero folders shows it, and any other count hides it.
	 */
	private void updateNoFolderVisibility()
	{
		watchfolders = bucketSource.getFolders();

		int visibility = watchfolders.size() == 0 ? View.VISIBLE : View.GONE;

		noFolderView.setVisibility(visibility);
	}

	/**
	 * Picks the on or off message for the current flag and replaces each ${PORTAL_URL} in it with
	 * the host part of the portal URL, extracted using that URL's own scheme.
	 */
	private void updateAutoUploadText() {
		Customization cust = Controller.getInstance().getCustomization();
		MessageResolver st = Controller.getInstance().getStorage();
		String host = StringUtil.extractHost(cust.getPortalUrl(),
				StringUtil.getScheme(cust.getPortalUrl()));
		if (Controller.getInstance().getConfiguration().isAutoUploadEnabled()) {
			autoUploadLabel.setText(StringUtil.replaceAllOccurrences(st.getString("settings_lblautouploadtext_on"), "${PORTAL_URL}", host));
		} else {
			autoUploadLabel.setText(StringUtil.replaceAllOccurrences(st.getString("settings_lblautouploadtext_off"), "${PORTAL_URL}", host));
		}
	}

	private void updateSwitch()
	{
		autoUploadSwitch.setChecked(Controller.getInstance().getConfiguration().isAutoUploadEnabled());
	}
	private void updateListContainer()
	{
		listContainer.setVisibility(Controller.getInstance().getConfiguration().isAutoUploadEnabled()
									? View.VISIBLE
									: View.GONE);
	}
	private void refresh()
	{
		updateSwitch();
		updateAutoUploadText();
		updateListContainer();

		AndroidWatchfolderSelectionScreen screen = AndroidWatchfolderSelectionScreen.this;
		// Each call adds a new subscription to the disposable from createLifecycleDisposable().
		// doFinally sits after observeOn, so on completion or error hideLoading runs on the main
		// thread, where views may be touched.
		createLifecycleDisposable().add(this.bucketSource.observeFolders()
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally(() -> screen.hideLoading())
			.subscribe(screen::onWatchfoldersLoaded, RxUtils.logError));
	}
	@Override
	public Controller.ScreenID getScreenId() {
		return Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
	}

	@Override
	public Activity getUiScreen() {
		return AndroidWatchfolderSelectionScreen.this;
	}

	@Override
	protected void onCreate(Bundle  savedInstanceState) {
		super.onCreate(savedInstanceState);

		lifecycleHelper = new WatchFolderSelectionScreenController();

		// Views, the media source and the folder handler are all bound before refresh(), which
		// reads every one of them.
		setContentView(R.layout.act_watchfolder_selection);

		listContainer   = findViewById(R.id.watchfolders_listview_container);
		watchfoldersListView   = (ListView) findViewById(R.id.watchfolders_listview);
		autoUploadSwitch = (SwitchCompat) findViewById(R.id.settings_autoupload_global_switch);
		autoUploadLabel  = (TextView) findViewById(R.id.settingsadvanced_lblautoupload);

		noFolderView = (TextView) findViewById(R.id.settings_autoupload_no_additional_folder);
		bucketSource = ServiceProvider.createLocalMediaSource(AndroidWatchfolderSelectionScreen.this);

		watchfolderController = Controller.getInstance().getSourceFactory();

		setTitle(Controller.getInstance().getStorage().getString("autoupload_from_title"));

		loadingMessageView = (TextView) findViewById(R.id.buckets_list_loading_message);

		// Attached before refresh(), so the switch reacts to its own state being set during the
		// first refresh.
		autoUploadSwitch.setOnCheckedChangeListener((buttonView, isChecked)-> AndroidWatchfolderSelectionScreen.this.onAutoUploadToggled(buttonView,isChecked));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action-bar up arrow behaves like the back button.
		if (id == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// lifecycleHelper is registered while the screen is paused and unregistered while it is
		// resumed.
		lifecycleHelper.register();
	}

	@Override
	protected void onResume() {
		super.onResume();

		lifecycleHelper.unregister();
	}

}
