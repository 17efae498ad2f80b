/*
 * Groups media items into sections by the string each item returns from getArtistId, opening a new
 * section whenever that string differs from the one that opened the current section. Each
 * section's value is the upper-cased first letter of that string.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GenreSectionsGenerator extends SectionsGenerator {

    private final Locale locale;

    private final Collator collator;

    public GenreSectionsGenerator() {
        locale = Locale.getDefault();
        collator = Collator.getInstance(locale);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // Primary strength ignores case and accent differences, so consecutive values such as
        // "Jazz" and "JAZZ" stay in one section headed by the first spelling.
        collator.setStrength(Collator.PRIMARY);
    }

    @NonNull
    private String firstLetter(@NonNull String s) {
        // Null or empty input gives an empty string; otherwise the result is the first char,
        // upper-cased in the default locale.
        return (s != null) && (s.length() >= 1) ? s.substring(0, 1).toUpperCase(locale) : "";
    }

    private boolean sameGenre(String s1, String s2) {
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
        String prevGenre = null;
        int position = 0;
        int count = 0;

        for (MediaEntity entity: entities) {
            String genre = ((MediaItem)entity).getArtistId();

            // genre change?
            if (!sameGenre(genre, prevGenre)) {
                // fill out previous section
                if (section != null) {
                    section.setCount(count);
                }

                // new section
                section = new Section(position, genre, genre);
                // A null genre becomes an empty header and key through the Section constructor,
                // and an empty value here.
                section.setValue(firstLetter(genre));
                sections.add(section);

                prevGenre = genre;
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

        return sections;
    }
}
