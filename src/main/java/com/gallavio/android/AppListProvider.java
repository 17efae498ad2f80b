/*
 * Lists installed applications as AppEntry values of package name and label, and loads one app's
 * icon, all as RxJava types. Both list methods share installedAppsObservable, which defers the
 * PackageManager query until subscription; loadUserApps also drops system apps.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class AppListProvider {

    private static AppEntry toAppEntry(
            ApplicationInfo info, PackageManager pm
    ) {
        return new AppEntry(
            info.packageName,
            pm.getApplicationLabel(info).toString()
        );
    }

    /**
     * fromCallable runs the query only when subscribed, then flattens the returned list into one
     * emission per app.
     */
    private static Observable<ApplicationInfo> installedAppsObservable(
            Context context
    ) {
        final PackageManager pm = context.getPackageManager();
        return Observable.fromCallable(
            () -> pm.getInstalledApplications(
                PackageManager.GET_META_DATA
            )
        ).flatMap(Observable::fromIterable);
    }

    /**
     * No scheduler is set, so the query runs on the subscriber's thread.
     */
    public static Single<ArrayList<AppEntry>> loadAllApps(Context context) {
        final PackageManager pm = context.getPackageManager();
        return installedAppsObservable(context)
            .map(info -> toAppEntry(info, pm))
            .collect(ArrayList::new, ArrayList::add);
    }

    public static Maybe<Drawable> loadAppIcon(
            Context context, String packageName
    ) {
        // Runs on the io scheduler. An unknown package name makes getApplicationIcon throw, which
        // ends the Maybe with an error.
        return Maybe.fromCallable(
            () -> context.getPackageManager().getApplicationIcon(packageName)
        ).subscribeOn(Schedulers.io());
    }

    public static Single<ArrayList<AppEntry>> loadUserApps(Context context) {
        final PackageManager pm = context.getPackageManager();
        return installedAppsObservable(context)
            .filter(info -> isUserApp(info))
            .map(info -> toAppEntry(info, pm))
            .collect(ArrayList::new, ArrayList::add);
    }

    private static boolean isUserApp(
            ApplicationInfo info
    ) {
        // Any flags value with FLAG_SYSTEM set gives a nonzero AND, so that app is filtered out.
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

}
