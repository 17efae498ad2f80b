/*
 * Holds a named story template made of two tag lists, a list of titles and a date window. Tags are
 * lower-cased with the English locale when the template is built, so anything that reads them back
 * sees only lower-case tags. Titles are kept as the list passed in. The four-argument constructor
 * delegates to the full one with a window that has no limit in practice. Getters return the stored
 * lists themselves, so changes made through them change the template.
 */
package com.altarel.IMP.realtimes.aistories;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TagsEnhancedStoryTemplate {

	private final String templateName;
	private final List<String> importantTags;
	private final List<String> optionalTags;
	private final List<String> titles;
    private final Date startDate;
    private final Date endDate;

    public TagsEnhancedStoryTemplate(
            @androidx.annotation.NonNull String templateName,
            @androidx.annotation.NonNull List<String> importantTags,
            @androidx.annotation.NonNull List<String> optionalTags,
            @androidx.annotation.NonNull List<String> titles)
    {
        // new Date(0) is the epoch and new Date(Long.MAX_VALUE) is the largest millisecond
        // instant, so this default window covers any date.
        this(templateName, importantTags, optionalTags, titles, new Date(0), new Date(Long.MAX_VALUE));
    }

    public TagsEnhancedStoryTemplate(
            @androidx.annotation.NonNull String templateName,
            @androidx.annotation.NonNull List<String> importantTags,
            @androidx.annotation.NonNull List<String> optionalTags,
            @androidx.annotation.NonNull List<String> titles,
            Date startDate, Date endDate)
    {
        this.templateName = templateName;
        // Each tag list is copied into a new ArrayList, so later changes to the caller's lists do
        // not reach the stored tags.
        this.importantTags = normalizeTags(importantTags);
        this.optionalTags = normalizeTags(optionalTags);
        // Titles are stored by reference rather than copied, so later changes to the caller's list
        // show through getTitles.
        this.titles = titles;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @androidx.annotation.NonNull
    private List<String> normalizeTags(@androidx.annotation.NonNull List<String> tags) {
        List<String> normalized = new ArrayList<>();
        for (String tag : tags) {
            // Locale.ENGLISH makes the result independent of the device locale, e.g. "TITLE"
            // always becomes "title". A null element throws NullPointerException, and an empty
            // list yields an empty list.
            normalized.add(tag.toLowerCase(Locale.ENGLISH));
        }
        return normalized;
    }

    @androidx.annotation.NonNull
    public Date getEndDate() {
        return endDate;
    }

    @androidx.annotation.NonNull
    public List<String> getImportantTags() {
        return importantTags;
    }

    @androidx.annotation.NonNull
    public List<String> getOptionalTags() {
        return optionalTags;
    }

    @androidx.annotation.NonNull
    public Date getStartDate() {
        return startDate;
    }

    public String getTemplateName() {
        return templateName;
    }

    @androidx.annotation.NonNull
    public List<String> getTitles() {
        return titles;
    }
}
