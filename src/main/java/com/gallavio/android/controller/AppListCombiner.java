/*
 * Merges an app list with a saved selection into a sorted array for display. getCombinedApps zips
 * the two Singles, so both must succeed before combineApps marks each app as selected or not and
 * sorts the result. The subscription runs on the io scheduler.
 */
package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListCombiner {

    private Single<ArrayList<AppEntry>> appsSource;
    private Single<ArrayList<AppEntry>> selectionSource;

    public AppListCombiner(Single<ArrayList<AppEntry>> appsSource, Single<ArrayList<AppEntry>> selectionSource) {
        this.appsSource = appsSource;
        this.selectionSource = selectionSource;
    }

    public Single<AppItem[]> getCombinedApps() {
        return appsSource
                .zipWith(selectionSource, this::combineApps)
                .subscribeOn(Schedulers.io());
    }

    private AppItem[] combineApps(List<AppEntry> appEntries, List<AppEntry> selectedApps) {
        List<AppItem> appItems = new ArrayList<>();
        for (AppEntry appEntry : appEntries) {
            // List.contains compares with AppEntry.equals, so the selection must hold equal
            // entries, not just matching names; the check scans the whole selection for each app.
            boolean appSelection = selectedApps.contains(appEntry);
            appItems.add(new AppItem(appEntry.getApplicationName(), appEntry.getPackageName(), appSelection));
        }
        // Example: A unselected, B selected and C unselected sort to A, C, B.
        Collections.sort(appItems, AppItemComparator.getInstance());
        return appItems.toArray(new AppItem[appItems.size()]);
    }

    private static class AppItemComparator implements Comparator<AppItem> {

        private static AppItemComparator INSTANCE = new AppItemComparator();

        static AppItemComparator getInstance(){
            return INSTANCE;
        }

        // unselected items first, then by name
        @Override
        public int compare(AppItem firstItem, AppItem secondItem) {
            // Unselected sorts before selected; ties fall back to String.compareTo on names, which
            // is case-sensitive, so "Zed" comes before "apple".
            int result = AppItem.isItemSelected(firstItem) == AppItem.isItemSelected(secondItem) ? 0 : (AppItem.isItemSelected(firstItem)? 1 : -1);
            if(result == 0){
                result = firstItem.getName().compareTo(secondItem.getName());
            }
            return result;
        }
    }

    /**
     * Immutable display row: name, package and whether the app was in the saved selection.
     */
    public static class AppItem {
        private final String name;
        private final String packageName;
        private final boolean selected;

        public AppItem(String name, String packageName, boolean selected) {
            this.name = name;
            this.packageName = packageName;
            this.selected = selected;
        }

        static boolean isItemSelected(AppItem appItem){
            return appItem.selected;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
