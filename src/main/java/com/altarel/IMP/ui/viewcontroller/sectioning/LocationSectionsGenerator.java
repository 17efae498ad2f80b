/*
 * Groups media items into sections by location name, breaking wherever the collator finds that a
 * name differs from the one that opened the current section. While a section is open, it tracks
 * the earliest and latest sort date of its items, and when it closes that range becomes its
 * subtitle. After the pass, an unnamed-location section at the head of the list is given a
 * resource title and moved to the end.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import resources.StringIds;

public final class LocationSectionsGenerator extends SectionsGenerator {

    private final Context context;

    private final Locale locale;

    private final Collator collator;

    private final SimpleDateFormat dateFormat;

    /**
     * Reused by dateRangeLabel to compare two dates by year and day of year without allocating on
     * each call.
     */
    private final Calendar calendar;

    private final Calendar calendar2;

    public LocationSectionsGenerator(@NonNull Context context) {
        this.context = context.getApplicationContext();
        locale = Locale.getDefault();
        dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        calendar = Calendar.getInstance();
        calendar2 = Calendar.getInstance();
        collator = Collator.getInstance();
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // Tertiary strength, so names that differ only in case or accents start separate sections.
        collator.setStrength(Collator.TERTIARY);
    }

    /**
     * Maps a null location to an empty string, so items without a location group together and
     * sameLocation never receives null from an item.
     */
    @NonNull
    private String locationNameOf(@NonNull MediaItem item) {
        String result = item.getLocationName();

        return result != null ? result : "";
    }

    @NonNull
    private String firstLetter(@NonNull String s) {
        return (s != null) && (s.length() >= 1) ? s.substring(0, 1).toUpperCase(locale) : "";
    }

    /**
     * Either date null gives an empty label. Dates with the same year and day of year give just
     * the later date, formatted; otherwise both dates are joined by " - ".
     */
    private String dateRangeLabel(Date d1, Date d2) {
        if ((d1 != null) && (d2 != null)) {
            calendar.setTime(d1);
            calendar2.setTime(d2);

            boolean sameDay = ((calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)));
            if (!sameDay) {
                return dateFormat.format(d1) + " - " + dateFormat.format(d2);
            }

            return dateFormat.format(d2);
        }

        return "";
    }

    private boolean sameLocation(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }

        if ((s1 == null) || (s2 == null)) {
            return false;
        }

        return collator.compare(s1, s2) == 0;
    }

    @NonNull
    @Override
    List<Section> buildSections(@NonNull List<MediaEntity> entities) {
        List<Section> sections = new ArrayList<Section>();
        Section section = null;
        String prevLocation = null;
        Date startDate = null;
        Date endDate = null;
        int position = 0;
        int count = 0;

        for (MediaEntity entity: entities) {
            MediaItem item = (MediaItem)entity;
            String location = locationNameOf(item);

            // location change?
            if (!sameLocation(location, prevLocation)) {
                // fill out previous section
                if (section != null) {
                    section.setCount(count);
                    section.setSubtitle(dateRangeLabel(startDate, endDate));
                }

                // new section
                section = new Section(position, location, location);
                section.setValue(location);
                // The sort key is just the upper-cased first letter of the name, or empty for an
                // unnamed location.
                section.setSortKey(firstLetter(location));
                sections.add(section);

                prevLocation = location;

                count = 0;
                startDate = null;
                endDate = null;
            }

            // Dates come from getSortDate and play no part in the boundary test; null dates are
            // counted but widen no range.
            Date date = item.getSortDate();

            if (date != null) {
                if ((startDate == null) || date.before(startDate))
                    startDate = date;
                if ((endDate == null) || date.after(endDate))
                    endDate = date;
            }

            ++position;
            ++count;
        }

        // fill out last section
        if (section != null) {
            section.setCount(count);
            section.setSubtitle(dateRangeLabel(startDate, endDate));
        }

        removeEmptyTrailingSection(sections);

        // change empty location name to some reasonable string
        if (!sections.isEmpty()) {
            // Only the first section is checked; an unnamed section anywhere else keeps its empty
            // header.
            Section sect = sections.get(0);
            if (sect.getHeaderTitle().isEmpty()) {
                sect.setHeaderTitle(context.getString(StringIds.emptyLocationSectionTitle));
                // The key becomes the resource title, replacing the empty key the section was
                // built with.
                sect.setSortKey("\u2423");
                sect.setKey(sect.getHeaderTitle());

                // move to end of list
                sections.add(sections.remove(0));
            }
        }

        return sections;
    }
}
