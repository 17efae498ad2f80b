/*
 * Holds the state of one query result entry: query text, key, label, subtitle, summary, owner,
 * sort key, source and three flags. Each with* method calls the matching setter and returns this,
 * so a caller can configure an entry in one chained expression. Subclasses decide how a raw result
 * object becomes a Cursor2 storage item and a MediaQuerySource.
 */
package com.gallavio.client.controller;

import app.dropped.ExternalService;
import app.search.media.MediaQuerySource;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.FolderData;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;

public abstract class BaseQueryResultProvider {

    private ExternalService owner;
    private Label itemLabel;
    private String subtitle;
    private String summary;
    private String query;
    private String key;
    /**
     * -1 marks "no sort key". withSortKey maps null to this value, but setSortKey stores whatever
     * it receives, null included. So getSortKey returns null only after a direct setSortKey(null).
     */
    private Long sortKey = -1l;
    /**
     * enabled starts false and has no chaining variant, only setEnabled. selected and visible take
     * Java's default of false.
     */
    private boolean enabled = false;
    private boolean selected;
    private boolean visible;
    private FolderData source;
    private DateRange dateRange;

    /**
     * Subclasses build the storage record for one result; the accepted runtime type of result is
     * up to each subclass.
     */
    public abstract Cursor2 createStorageItem(Object result);

    /**
     * Subclasses supply the media query source for the same kind of result object passed to
     * createStorageItem.
     */
    protected abstract MediaQuerySource getQuerySource(Object result);

    /**
     * Chaining setters: each delegates to its plain setter and returns this instance, not a copy.
     */
    public BaseQueryResultProvider withQuery(String value) {
        setQuery(value);
        return this;
    }

    public BaseQueryResultProvider withSelected(boolean value) {
        setSelected(value);
        return this;
    }

    public BaseQueryResultProvider withSummary(String value) {
        setSummary(value);
        return this;
    }

    public BaseQueryResultProvider withItemLabel(Label value) {
        setItemLabel(value);
        return this;
    }

    public BaseQueryResultProvider withSubtitle(String value) {
        setSubtitle(value);
        return this;
    }

    public BaseQueryResultProvider withKey(String value) {
        setKey(value);
        return this;
    }

    public BaseQueryResultProvider withOwner(ExternalService value) {
        setOwner(value);
        return this;
    }

    /**
     * For example, withSortKey(null) stores -1 and withSortKey(5L) stores 5.
     */
    public BaseQueryResultProvider withSortKey(Long value) {
        setSortKey(value == null ? -1l : value);
        return this;
    }

    public String getQuery() {
        return query;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public String getSummary() {
        return summary;
    }

    public FolderData getSource() {
        return source;
    }

    public Long getSortKey() {
        return sortKey;
    }

    public Label getItemLabel() {
        return itemLabel;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKey() {
        return key;
    }

    public ExternalService getOwner() {
        return owner;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible(){
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * source has no chaining variant and is set only through this setter.
     */
    public void setSource(FolderData source) {
        this.source = source;
    }

    public void setSortKey(Long sortKey) {
        this.sortKey = sortKey;
    }

    public void setItemLabel(Label itemLabel) {
        this.itemLabel = itemLabel;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOwner(ExternalService owner) {
        this.owner = owner;
    }
}
