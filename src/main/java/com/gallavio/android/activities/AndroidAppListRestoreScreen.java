/*
 * Lists the apps of a saved app-list snapshot against the apps installed on the device. onStart
 * reads the snapshot from the intent, lets AppListCombiner merge it with the installed list, shows
 * a loader until the result arrives, then fills the ListView. Each row loads its app icon
 * asynchronously and shows whether the app is installed. Tapping a row opens the app's store page,
 * falling back to a web URL when no market handler exists.
 */
package com.gallavio.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.controller.AppListCombiner;
import com.gallavio.android.AppListProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class AndroidAppListRestoreScreen extends BasicFragmentBackActivity {

    /**
     * Inflated on the first result and kept, so repeated onStart passes do not add the header
     * twice.
     */
    private View headerView;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_RESTORE_SCREEN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_app_list_restore);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final ListView listView = findViewById(R.id.applist_listview);

        // Requires the PARAM_RESTORE_APPLICATIONS extra that AndroidAppListBackupScreen puts;
        // without extras the call to getSerializable throws.
        AppListSnapshot restoreAppList = (AppListSnapshot) getIntent().getExtras().getSerializable("PARAM_RESTORE_APPLICATIONS");
        // The snapshot entries are copied into a new list and wrapped as a Single so they can be
        // combined with the installed apps.
        Single<ArrayList<AppEntry>> applistSnapshot = Single.just(new ArrayList<>(restoreAppList.getEntries()));

        Single<ArrayList<AppEntry>> installedApps = AppListProvider
                .loadAllApps(this);

        AppListCombiner diffFlow = new AppListCombiner(applistSnapshot, installedApps);
        // Results are delivered on the main thread; the loader shows as soon as the subscription
        // starts. The subscription is restarted on every onStart, so returning to the screen
        // reloads the list.
        createLifecycleDisposable().add(diffFlow
                .getCombinedApps()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::onLoadStarted)
                .subscribe(items -> showEntries(listView, items))
        );

        listView.setOnItemClickListener(this::onEntryClicked);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears what createLifecycleDisposable returns, ending the subscriptions held there when
        // the screen stops.
        createLifecycleDisposable().clear();
    }

    private void onLoadStarted(Disposable disposable) throws Throwable {
        showLoading();
    }

    private void showLoading() {
        findViewById(R.id.applist_loading).setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout space while loading; showListView hides the loader
        // with GONE instead.
        findViewById(R.id.applist_listview).setVisibility(View.INVISIBLE);
    }

    private void showEntries(ListView listView, AppListCombiner.AppItem[] listEntries) throws Throwable {
        showListView();

        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.applist_listview_header, null);
            // Header is added as not selectable, so it is not treated as a list entry.
            listView.addHeaderView(headerView, null, false);
        }

        listView.setAdapter(new AppEntryAdapter(this, listEntries));
    }

    private void showListView() {
        findViewById(R.id.applist_loading).setVisibility(View.GONE);
        findViewById(R.id.applist_listview).setVisibility(View.VISIBLE);
    }

    private void onEntryClicked(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is read from the parent rather than the AppEntryAdapter, since a ListView
        // with a header wraps it and positions count the header row.
        AppListCombiner.AppItem item = (AppListCombiner.AppItem) parent.getAdapter().getItem(position);
        openInStore(item);
    }

    private void openInStore(AppListCombiner.AppItem item) {
        try {
            // Tries the market: scheme first; with no activity to handle it,
            // ActivityNotFoundException is caught and the https store page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + item.getPackageName())));
        }
    }

    private static class AppEntryAdapter extends ArrayAdapter<AppListCombiner.AppItem> {

        @LayoutRes private final static int ENTRY_LAYOUT_ID = R.layout.lay_applist_entry;

        public AppEntryAdapter(@NonNull Context context, AppListCombiner.AppItem[] listEntries) {
            super(context, ENTRY_LAYOUT_ID, listEntries);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            AppListCombiner.AppItem item = getItem(position);

            View v;
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getContext())
                        .inflate(ENTRY_LAYOUT_ID, parent, false);
            }

            ImageView icon = v.findViewById(R.id.applist_entry_icon);
            // A recycled row may still have an icon load running for an earlier item; it is kept
            // in the view's tag and disposed here so a late icon cannot land on the wrong row.
            Object pendingLoad = icon.getTag(R.id.applist_entry_icon);
            if (pendingLoad instanceof Disposable) {
                ((Disposable) pendingLoad).dispose();
            }
            // Clearing the image first stops the previous row's icon from showing while the new
            // one loads.
            icon.setImageDrawable(null);
            Disposable iconLoad = com.gallavio.android.AppListProvider
                    .loadAppIcon(getContext(), item.getPackageName())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(icon::setImageDrawable,
                            e -> setFallbackIcon(icon, e)
                    );
            icon.setTag(R.id.applist_entry_icon, iconLoad);

            TextView title = v.findViewById(R.id.applist_entry_title);
            title.setText(item.getName());

            // isSelected on the combined item picks the installed or uninstalled label.
            String installResKey = item.isSelected() ? "applist_restore_installed" : "applist_restore_uninstalled";
            TextView subtitle = v.findViewById(R.id.applist_entry_state);
            subtitle.setText(Controller.getInstance().getStorage().getString(installResKey));

            return v;
        }

        private static void setFallbackIcon(ImageView imageView, Throwable e) throws Throwable {
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }
}
