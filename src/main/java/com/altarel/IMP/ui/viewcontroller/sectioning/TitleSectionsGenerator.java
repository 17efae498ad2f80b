/*
 * Groups media items into sections by the upper-cased first code point of their title, with any
 * leading digit grouped under "#". After the single grouping pass, an empty-title section at the
 * head is renamed from a resource and moved to the end. Each remaining section is then run through
 * relabelRange, which lengthens the header of any later section that repeats an earlier header
 * into a longer prefix of its first entity's title. The entity list passed in must be the same
 * list whose positions the sections record.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import resources.StringIds;

public final class TitleSectionsGenerator extends SectionsGenerator {

    private final Context context;

    private final Locale locale;

    private final Collator collator;

    /**
     * A one-element buffer, reused by titleInitial to turn a single code point into a String.
     */
    private final int[] codePointBuffer;

    public TitleSectionsGenerator(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.locale = Locale.getDefault();
        this.collator = Collator.getInstance(locale);
        this.collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        this.collator.setStrength(Collator.TERTIARY);
        this.codePointBuffer = new int[1];
    }

    /**
     * Working on code points keeps characters outside the Basic Multilingual Plane whole. Null or
     * empty titles give an empty string; "42 Days" gives "#", and "apple" gives "A".
     */
    @NonNull
    private String titleInitial(@NonNull MediaItem item) {
        String title = item.getTitle();
        String result = "";

        if ((title != null) && (title.length() > 0)) {
            this.codePointBuffer[0] = title.codePointAt(0);

            if (Character.isDigit(this.codePointBuffer[0])) {
                result = "#";
            } else {
                this.codePointBuffer[0] = Character.toUpperCase(this.codePointBuffer[0]);
                result = new String(this.codePointBuffer, 0, 1);
            }
        }

        return result;
    }

    /**
     * Upper-cases the first code point and lower-cases up to len - 1 more, stopping at the title's
     * length: "AVOCADO" with len 2 gives "Av", and "A" with len 3 gives "A". The title must be
     * non-empty, because codePointAt(0) is read unconditionally.
     */
    private String prefix(@NonNull String title, int len) {
        int numCodePoints = Math.min(title.codePointCount(0, title.length()), len);
        int[] codePoints = new int[numCodePoints];

        codePoints[0] = Character.toUpperCase(title.codePointAt(0));

        for (int i = 1; i < codePoints.length; ++i) {
            codePoints[i] = Character.toLowerCase(title.codePointAt(title.offsetByCodePoints(0, i)));
        }

        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Within [start, end), each later section whose header equals the base header is relabeled
     * with a prefix longer than the running title, and that prefix becomes the new running title. Headers A, B, A from Apple, Bob,
     * Avocado give A, B, Av.
     */
    private void relabelRange(@NonNull List<Section> sections, int start, int end, @NonNull List<MediaEntity> entities) {
        Section base = sections.get(start);
        String repeatedTitle = base.getHeaderTitle();

        for (int i = start + 1; i < end; ++i) {
            Section section = sections.get(i);

            // The comparison is against the base header, not the running title, so every repeat of
            // the base is lengthened further: A, B, A, C, A for Apple, Bob, Avocado, Cat, Apricot
            // ends as A, B, Av, C, Apr.
            if (section.getHeaderTitle().equals(base.getHeaderTitle())) {
                MediaEntity entity = entities.get(section.getPosition());
                // One code point longer than the running title, so "A" asks for two code points
                // and "Av" asks for three.
                int len = 1 + repeatedTitle.codePointCount(0, repeatedTitle.length());
                String prefix = prefix(entity.getTitle(), len);

                repeatedTitle = prefix;
                section.setHeaderTitle(repeatedTitle);
                // Header, value and sort key change, but the key stays the single initial the
                // section was built with.
                section.setValue(repeatedTitle);
                section.setSortKey(repeatedTitle);
            }
        }
    }

    /**
     * Because initials are already upper-cased, case never splits a section here; under tertiary
     * strength, an accented initial still differs from its plain letter.
     */
    private boolean sameTitle(String t1, String t2) {
        if (t1 == t2) {
            return true;
        }

        if ((t1 == null) || (t2 == null)) {
            return false;
        }

        return collator.compare(t1, t2) == 0;
    }

    @NonNull
    @Override
    List<Section> buildSections(@NonNull List<MediaEntity> entities) {
        List<Section> sections = new ArrayList<Section>();
        Section section = null;
        String prevTitle = null;
        int position = 0;
        int count = 0;

        for (MediaEntity entity: entities) {
            String title = titleInitial((MediaItem)entity);

            // title change?
            if (!sameTitle(title, prevTitle)) {
                // fill out previous section
                if (section != null) {
                    section.setCount(count);
                }

                // new section
                section = new Section(position, title, title);
                section.setValue(title);
                section.setSortKey(title);
                sections.add(section);

                prevTitle = title;
                count = 0;
            }

            ++position;
            ++count;
        }

        // fill out last section
        if (section != null) {
            section.setCount(count);
        }

        removeEmptyTrailingSection(sections);

        // number of sections at the end of the list that are not relabeled
        int excluded = 0;

        // change empty title to some sensible string
        if (!sections.isEmpty()) {
            Section sect = sections.get(0);
            if (sect.getHeaderTitle().isEmpty()) {
                sect.setHeaderTitle(context.getString(StringIds.emptyTitleSectionTitle));
                sect.setSortKey("\u2423");
                sect.setKey(sect.getHeaderTitle());

                // move to end of list
                sections.add(sections.remove(0));
                // Marks the moved section so that the relabel loop below stops before it.
                excluded = 1;
            }
        }

        // split up repeated titles
        int end = sections.size() - excluded;
        // Each index serves once as the base; a section relabeled under an earlier base later acts
        // as the base for its own longer header.
        for (int i = 0; i < end; ++i) {
            relabelRange(sections, i, end, entities);
        }

        return sections;
    }
}
