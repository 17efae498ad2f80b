/*
 * Splits a sorted list of media items into sections that break wherever the calendar day of a
 * chosen date property changes, or wherever the item's location name changes. buildSections walks
 * the list once, opening a section at each boundary and handing each finished section to
 * fillSection, which derives its date-range title and its key. sameDay and sameString decide where
 * the boundaries fall. The two Calendar fields and the date format are reused on every call rather
 * than allocated per item.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class DatePropertySectionsGenerator extends SectionsGenerator {
    private final MediaProperty property;

    /**
     * Tertiary strength, so location names that differ only in case or accents still count as
     * different locations.
     */
    private final Collator collator;

    private final SimpleDateFormat dateFormat;

    /**
     * calendar and calendar2 hold the two dates that formatRange compares; calendar's time zone
     * also drives the local-day arithmetic in sameDay.
     */
    private final Calendar calendar;

    private final Calendar calendar2;

    private final long georgianCutoverOffset;

    public DatePropertySectionsGenerator(@NonNull MediaProperty property) {
        this.property = property;
        collator = Collator.getInstance();
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);

        dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());

        calendar = Calendar.getInstance();
        calendar2 = Calendar.getInstance();
        // the TZ offset helps with date comparison
        georgianCutoverOffset = calendar.get(Calendar.ZONE_OFFSET);
    }

    @NonNull
    private String locationNameOf(@NonNull MediaItem item) {
        String result = item.getLocationName();

        return result != null ? result : "";
    }

    /**
     * Returns "s1 - s2" when the dates fall on different calendar days, and just s2 when they
     * share both year and day of year. Returns an empty string when either date is null.
     */
    private String formatRange(Date d1, @NonNull String s1, Date d2, @NonNull String s2) {
        if ((d1 != null) && (d2 != null)) {
            calendar.setTime(d1);
            calendar2.setTime(d2);

            boolean sameDay = ((calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)));
            if (!sameDay) {
                return s1 + " - " + s2;
            }

            return s2;
        }

        return "";
    }

    /**
     * A section opened with an empty location takes the date range as its header and sort key; a
     * section with a location keeps it as the header and gets the range as its subtitle. The key
     * joins the formatted start date and the location, so two sections starting the same day at
     * different places get different keys.
     */
    private void fillSection(@NonNull Section section, Date startDate, Date endDate, int count) {
        String location = "";
        String startDateStr = (startDate != null) ? dateFormat.format(startDate) : "";
        String endDateStr = (endDate != null) ? dateFormat.format(endDate) : "";

        String title = formatRange(startDate, startDateStr, endDate, endDateStr);

        section.setCount(count);
        if (section.getHeaderTitle().isEmpty()) {
            section.setHeaderTitle(title);
            section.setSortKey(title);
            section.setSubtitle("");
        } else {
            location = section.getHeaderTitle();
            section.setSubtitle(title);
        }

        String key = startDateStr + location;
        section.setKey(key);
    }

    private boolean sameString(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }

        if ((s1 == null) || (s2 == null)) {
            return false;
        }

        return collator.compare(s1, s2) == 0;
    }

    /**
     * Two nulls count as the same day, and exactly one null does not. Dates more than 24 hours
     * apart fail early; closer ones are shifted by the zone offset at each instant and compared as
     * whole local day numbers. So 23:00 and 01:00 on the next local day, only two hours apart,
     * yield different day numbers.
     */
    private boolean sameDay(@NonNull Date d1, @NonNull Date d2) {
        if (d1 == d2) {
            return true;
        }

        if ((d1 == null) || (d2 == null)) {
            return false;
        }

        long t1 = d1.getTime();
        long t2 = d2.getTime();

        // two dates more than one day apart are never on the same day
        if (t2 > t1) {
            if (t2 - t1 > (1000L * 60L * 60L * 24L))
                return false;
        } else {
            if (t1 - t2 > (1000L * 60L * 60L * 24L))
                return false;
        }

        return ((t1 + calendar.getTimeZone().getOffset(t1)) / (1000L * 60L * 60L * 24L) ==
                ((t2 + calendar.getTimeZone().getOffset(t2)) / (1000L * 60L * 60L * 24L)));
    }

    @NonNull
    @Override
    List<Section> buildSections(@NonNull List<MediaEntity> entities) {
        List<Section> sections = new ArrayList<Section>();
        Section section = null;
        Date prevDate = null;
        Date startDate = null;
        Date endDate = null;
        String prevLocation = null;
        int position = 0;
        int count = 0;

        for (MediaEntity entity: entities) {
            MediaItem item = (MediaItem)entity;
            String location = locationNameOf(item);
            // The property value must be a Date or null; any other type makes this cast throw.
            Date date = (Date)item.getValueForProperty(property);

            // look for date boundary or location change
            if (!sameDay(date, prevDate) || !sameString(location, prevLocation)) {
                // fill out previous section
                if (section != null) {
                    fillSection(section, startDate, endDate, count);
                }

                // new section
                section = new Section(position, location, "");
                section.setValue(date);
                section.setSortKey(location);
                sections.add(section);

                // prevDate and prevLocation change only when a section opens, so each item is
                // compared with the first item of the current section, not with its direct
                // predecessor.
                prevDate = date;
                prevLocation = location;

                count = 0;
                startDate = null;
                endDate = null;
            }

            // Items with a null date still count toward the section but leave its range untouched;
            // a section with no dates at all gets an empty title from formatRange.
            if (date != null) {
                if ((startDate == null) || date.before(startDate))
                    startDate = date;
                if ((endDate == null) || date.after(endDate))
                    endDate = date;
            }

            ++count;
            ++position;
        }

        // fill out last section
        if (section != null) {
            fillSection(section, startDate, endDate, count);
        }

        removeEmptyTrailingSection(sections);

        return sections;
    }
}
