/*
 * Feeds AppListCombiner an installed list and a saved list as Single values and blocks for the
 * combined rows. The first case has four installed apps, two of them saved, and expects Camera,
 * Maps, Alarm, Notes. The second shows that a saved entry with the same package but another label
 * does not mark the installed app.
 */
package com.gallavio.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The app list restore screen's rows: the saved selection marked, unselected apps first, by name. */
public class AppListCombinerTest {

    @Test
    public void unselectedAppsComeFirstEachGroupByName() {
        // Installed apps are given out of name order so that the sort shows in the result.
        ArrayList<AppEntry> installed = new ArrayList<>(Arrays.asList(
                new AppEntry("p.maps", "Maps"), new AppEntry("p.camera", "Camera"),
                new AppEntry("p.notes", "Notes"), new AppEntry("p.alarm", "Alarm")));
        ArrayList<AppEntry> saved = new ArrayList<>(Arrays.asList(
                new AppEntry("p.notes", "Notes"), new AppEntry("p.alarm", "Alarm")));

        AppListCombiner.AppItem[] items =
                new AppListCombiner(Single.just(installed), Single.just(saved)).getCombinedApps().blockingGet();

        // Four rows for four installed apps: saved apps that are also installed are not added a
        // second time.
        assertEquals(4, items.length);
        assertEquals("Camera", items[0].getName());
        assertEquals("Maps", items[1].getName());
        assertEquals("Alarm", items[2].getName());
        assertEquals("Notes", items[3].getName());
        assertFalse(items[1].isSelected());
        assertTrue(items[2].isSelected());
    }

    @Test
    public void anEntryIsSelectedOnlyWhenPackageAndLabelBothMatch() {
        ArrayList<AppEntry> installed = new ArrayList<>(Arrays.asList(new AppEntry("p.notes", "Notes")));
        ArrayList<AppEntry> saved = new ArrayList<>(Arrays.asList(new AppEntry("p.notes", "Old notes")));

        AppListCombiner.AppItem[] items =
                new AppListCombiner(Single.just(installed), Single.just(saved)).getCombinedApps().blockingGet();

        assertFalse(items[0].isSelected());
    }
}
