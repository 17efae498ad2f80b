/*
 * Holds one contiguous run of sorted entities: the list index of the run's first entity, the
 * number of entities in the run, display strings, and a value whose type depends on the generator
 * that built it. The setters are package-private, so only generators in this package fill a
 * section. Two sections are equal exactly when their keys are equal.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Represents a section in the context of sectioning.
 *
 * A section is described by its key, header title, subtitle and sort key.
 */
public final class Section {

    /**
     * Index in the entity list of the section's first entity; the title generator uses it to look
     * that entity up.
     */
    private int position;

    private int count;

    /**
     * A Date, a Long or a String, depending on the generator; getDate casts it, so it only suits
     * the date-based sections.
     */
    private Object value;

    private String key;

    private String headerTitle;

    private String subtitle;

    private String sortKey;

    Section(int position, String headerTitle, String key) {
        this.position = position;
        // A null header or key becomes an empty string; sortKey stays null until setSortKey is
        // called.
        this.headerTitle = headerTitle == null ? "" : headerTitle;
        this.subtitle = "";
        this.key = key == null ? "" : key;
    }

    public int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setValue(@NonNull Object value) {
        this.value = value;
    }

    void setKey(@NonNull String key) {
        this.key = key;
    }

    @NonNull
    public Date getDate() {
        return (Date)value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Section) {
            Section section = (Section)obj;
            return section.getKey().equals(getKey());
        }
        return false;
    }

    void setSortKey(String sortKey) {
        this.sortKey = sortKey == null ? "" : sortKey;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @NonNull
    public String getSortKey() {
        return sortKey;
    }

    void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle == null ? "" : headerTitle;
    }

    public int getPosition() {
        return position;
    }

    @NonNull
    public String getSubtitle() {
        return subtitle;
    }

    @NonNull
    public String getHeaderTitle() {
        return headerTitle;
    }

    @Override
    public String toString() {
        // For example, "[Rock | ] (0: 3)" for a section starting at index 0 with three entities
        // and no subtitle.
        String result = headerTitle + " | " + subtitle;
        String result2 = position + ": " + count;
        return "[" + result + "] (" + result2 + ")";
    }
}
