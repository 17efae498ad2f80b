/*
 * Shows account settings as two tabs, personal info and storage, in a ViewPager tied to a
 * TabLayout, with tab titles taken from localized strings. The back key and the up arrow both ask
 * the AccountSettingsScreenController whether there are unsaved changes and, if so, let it confirm
 * the discard instead of leaving. While resumed, the screen listens on the bus for
 * ProfileUpdatedMessage and shows a localized confirmation through the controller. An intent made
 * with AccountSettingsIntentBuilder.tabId picks the starting tab once on resume. Switching pages
 * hides the soft keyboard, and opening the second tab is tracked in analytics.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AccountEditPersonalInfoFragment;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.ui.accountsettings.AndroidAccountSettingsStorageFragment;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;
import com.google.android.material.tabs.TabLayout;

import analytics.AnalyticsManager;
import app.bus.Bus;
import app.bus.MessageHandler;
import app.display.ExitScreen;
import app.localization.MessageResolver;
import app.navigation.IntentBuilder;

/**
 * This class implements a tabbed UI for Account Settings screen
 */
public class AndroidAccountSettingsScreen extends ScreenBasicFragmentActivity implements ExitScreen,
		ViewPager.OnPageChangeListener, MessageHandler, TabHost.OnTabChangeListener {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private AppInitializer appComponent;
	private MessageResolver localizedStrings;
	private AccountSettingsScreenController accountSettingsController;

	private String quota = null;
	private AccountSettingsPagerAdapter pagerAdapter;
	/**
	 * Set in onAttachFragment when the pager attaches the info page, and read by
	 * hasProfileChanges.
	 */
	private AccountEditPersonalInfoFragment personalInfoFragment;

	static MessageResolver getStrings(AndroidAccountSettingsScreen accountSettingsScreen) {
		return accountSettingsScreen.localizedStrings;
	}

	public static AccountSettingsIntentBuilder getIntentBuilder() {
		return AccountSettingsIntentBuilder.forScreen(AndroidAccountSettingsScreen.class);
	}

	/**
	 * Back is handled on ACTION_UP only, because the default back action runs on key up. The down
	 * event still goes to super, and consuming the up event means the default back is replaced.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (accountSettingsController.hasUnsavedChanges()) {
					accountSettingsController.confirmDiscard();
				} else {
					onBackPressed();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Runs when a ProfileUpdatedMessage arrives on the bus.
	 */
	public void endUpdateUserProfile() {
		Logger.debug("AndroidAccountSettingsScreen", "_______________-------------------------______________________________");
		accountSettingsController.showMessage(localizedStrings.getString("accountsettings_update_profile_message"));
	}

	@Override
	public Controller.ScreenID getScreenId() {
		return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID;
	}

	@Override
	public Activity getUiScreen() {
		return this;
	}

	@Override
	public boolean hasProfileChanges() {
		// Reports no changes when no info fragment is known yet.
		return personalInfoFragment != null && personalInfoFragment.hasUnsavedChanges();
	}

	@Override
	public void onAttachFragment(final Fragment fragment) {
		super.onAttachFragment(fragment);
		// Keeps the most recently attached info fragment, so after the pager recreates the page
		// this points at the live one.
		if (fragment instanceof AccountEditPersonalInfoFragment)
			personalInfoFragment = (AccountEditPersonalInfoFragment) fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reports a click on a notification that may have opened this screen.
		NotificationAnalytics.trackClickFromIntent(getIntent());

		setContentView(R.layout.actaccountsettings);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// Prevents the adjustResize option from acting when a view is focused,
		// which in this screen would make the tabs view jump.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		viewPager = findViewById(R.id.view_pager);
        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        appComponent = AppInitializer.fromContext(this);
        localizedStrings = appComponent.getLocalization();
        // FragmentStatePagerAdapter creates page fragments on demand and keeps only their saved
        // state for pages out of view.
        pagerAdapter = new AccountSettingsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Builds one tab for each adapter page, titled with getPageTitle, and keeps tab and page
        // selection in step.
        tabLayout.setupWithViewPager(viewPager);
        // Makes this activity receive page changes, which drives onPageSelected.
        viewPager.setOnPageChangeListener(this);


		// Set up action bar.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		setTitle(localizedStrings.getString("accountsettings_title"));

		accountSettingsController = new AccountSettingsScreenController(appComponent.getController(), this);
        // If no info fragment has attached yet, an unattached instance is kept so
        // hasProfileChanges has an object to query. The pager's own instance replaces it once
        // attached.
        if (personalInfoFragment == null)
            personalInfoFragment = new AccountEditPersonalInfoFragment();
		// quota is carried across recreation through the saved state; see onSaveInstanceState.
		if (savedInstanceState != null) {
			quota = savedInstanceState.getString("quota");
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Same discard check as the back key in dispatchKeyEvent.
				if (accountSettingsController.hasUnsavedChanges()) {
					accountSettingsController.confirmDiscard();
				} else {
					onBackPressed();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Not implemented.
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Not implemented.
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.setCurrentItem(position);
		// onTabChanged ignores its argument and only hides the keyboard, so null is passed.
		onTabChanged(null);
		// Position 1 is the storage page in AccountSettingsPagerAdapter.
		if (position == 1) {
			AnalyticsManager.monitor
					.trackEvent(Event.SUBSCRIPTION_SCREEN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The bus registration is limited to the resumed period, so profile updates arriving while
		// the screen is hidden do not show a message.
		Bus.unregister(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bus.register(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
		Bundle extras = getIntent().getExtras();
		// The tab id extra must be 0 or 1, the indexes of the two tabs, since getTabAt gives null
		// for any other index.
		if (extras != null && extras.containsKey(AccountSettingsIntentBuilder.TAB_ID)) {
			int tabId = extras.getInt(AccountSettingsIntentBuilder.TAB_ID);
			tabLayout.getTabAt(tabId).select();
			// Removing the extra and writing the extras back means a later resume keeps whatever
			// tab the user chose instead of forcing this one again.
			extras.remove(AccountSettingsIntentBuilder.TAB_ID);
			getIntent().replaceExtras(extras);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (quota != null) {
			outState.putString("quota", quota);
		}
	}

	@Override
	public void onTabChanged(final String tabId) {
		final View currentFocus = getCurrentFocus();
		// With no focused view there is no window token to pass, and no keyboard to hide.
		if (currentFocus != null) {
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	@Override
	public void performExit() {
		// Posts to the UI thread so the controller may request an exit from any thread.
		runOnUiThread(this::onBackPressed);
	}

	@Override
	public void receiveMessage(final BusMessage message) {
		if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
			endUpdateUserProfile();
		}
	}

	@Override
	public boolean runOnSeparateThread() {
		return false;
	}

	/**
	 * Builds a new fragment for each page on request: 0 is personal info, 1 is storage. Any other
	 * position gives null, which getCount's value of 2 keeps from being asked for.
	 */
	public class AccountSettingsPagerAdapter extends FragmentStatePagerAdapter {

		public AccountSettingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new AccountEditPersonalInfoFragment();
				case 1:
					return new AndroidAccountSettingsStorageFragment();
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return localizedStrings.getString("personal_info_title_fragment");
				case 1:
					return localizedStrings.getString("storage_title_fragment");
				default:
					return null;
			}
		}
	}

	/**
	 * Intent builder for this screen. tabId adds the TAB_ID extra that onResume reads to pick the
	 * starting tab.
	 */
	public static class AccountSettingsIntentBuilder extends IntentBuilder {

		public final static String TAB_ID = "TABID";

		protected AccountSettingsIntentBuilder(Class destinationClass) {
			super(destinationClass);
		}

		public static AccountSettingsIntentBuilder forScreen(Class destinationClass) {
			return new AccountSettingsIntentBuilder(destinationClass);
		}

		public AccountSettingsIntentBuilder tabId(int id) {
			extras.putInt(TAB_ID, id);
			return this;
		}
	}
}
