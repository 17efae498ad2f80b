/*
 * Builds the fast-scroll index entries for a sectioned media table. buildSections picks
 * title-based or date-based entries from the sort key, and returns null when the result has too
 * few items or too few counted entries. Date entries add a year header each time the year changes
 * and a month entry each time the month changes. Title entries add one entry each time the header
 * title changes.
 */
package app.media4;

import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class TableSectionBuilder {

    /**
     * Example: if sections 0 and 1 fall in the same month, section 2 in a later month of that year
     * and section 3 in another year, the entries are year@0, month@0, month@2, year@3, month@3.
     */
    private static List<TableView.SectionIndexEntry> buildDateSections(MediaContentQueryResult result) {
        int count = result.getSectionCount();
        DateFormat yearFormat = DateFormatCache.getInstance().getYearFormat();
        DateFormat monthFormat = DateFormatCache.getInstance().getMonthFormat();
        List<TableView.SectionIndexEntry> entries = new ArrayList<>(count);
        Calendar cal = Calendar.getInstance();
        int prevYear = -1;
        int prevMonth = -1;
        for (int i = 0; i < count; ++i) {
            Date date = result.getSection(i).getDate();
            // Undated sections add nothing and leave the previous year and month as they were, so
            // the next dated section is compared with the last dated one.
            if (date != null) {
                cal.setTime(date);

                int year = cal.get(Calendar.YEAR);
                if (year != prevYear) {
                    TableView.SectionIndexEntry entry = new TableView.SectionIndexEntry();
                    entry.title = yearFormat.format(date);
                    entry.position = i;
                    entry.count = -1;
                    entry.hasHeader = true;
                    entries.add(entry);
                    prevYear = year;
                    // Resetting the month forces a month entry after each year header, even when
                    // the month number matches the last one, as with the same month in two
                    // consecutive years.
                    prevMonth = -1;
                }

                int month = cal.get(Calendar.MONTH);
                if (month != prevMonth) {
                    TableView.SectionIndexEntry entry = new TableView.SectionIndexEntry();
                    // toUpperCase() with no argument uses the default locale.
                    entry.title = monthFormat.format(date).toUpperCase();
                    entry.position = i;
                    entry.count = -1;
                    entries.add(entry);
                    prevMonth = month;
                }
            }
        }
        return entries;
    }

    public static List<TableView.SectionIndexEntry> buildSections(
            MediaContentQueryResult result, MediaContentQueryDescriptor descriptor, int itemCountThreshold,
            int sectionCountThreshold) {
        List<TableView.SectionIndexEntry> entries = null;
        // Returns null when the total is below itemCountThreshold or the result has no sections.
        if (result.getTotalCount() >= itemCountThreshold && result.hasSections()) {
            int type = descriptor.getSortOrder().getSortKey();

            // sort modes 3, 4 and 5 are sectioned by title, all others by date
            if (type == 3) {
                entries = buildTitleSections(result);
            } else if (type == 5) {
                entries = buildTitleSections(result);
            } else if (type == 4) {
                entries = buildTitleSections(result);
            } else {
                entries = buildDateSections(result);
            }

            // Year headers are not counted; title and month entries are.
            int realSections = 0;
            for (TableView.SectionIndexEntry entry: entries) {
                if (!entry.hasHeader) {
                    realSections++;
                }
            }

            // With a threshold of 3, entries year, month, month count as 2, so no index is
            // returned.
            if (realSections < sectionCountThreshold) {
                entries = null;
            }
        }
        return entries;
    }

    private static List<TableView.SectionIndexEntry> buildTitleSections(MediaContentQueryResult result) {
        int count = result.getSectionCount();
        List<TableView.SectionIndexEntry> entries = new ArrayList<>(count);
        // Starting from "" means a first section with an empty title gets no entry, and each run
        // of adjacent equal titles collapses into one entry.
        String prevTitle = "";
        for (int i = 0; i < count; ++i) {
            String title = result.getSection(i).getHeaderTitle();
            if (!title.equals(prevTitle)) {
                TableView.SectionIndexEntry entry = new TableView.SectionIndexEntry();
                entry.title = title;
                entry.position = i;
                entry.count = -1;
                entries.add(entry);
            }
            prevTitle = title;
        }
        return entries;
    }

}
