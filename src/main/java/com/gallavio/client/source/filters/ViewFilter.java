package com.gallavio.client.source.filters;

import app.localization.MessageResolver;
import app.plugins.SyncSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;

/**
 * Describes an interface for filters to be added to the viewfilterManager
 */
public abstract class ViewFilter<FilterType> {
    protected FullSourceViewController source;
    protected Controller controller;
    protected SyncSource storage;
    protected Customization customization;
    /**
     * object used for synchronization across threads.
     */
    protected Object lock = new Object();
    /**
     * The value of the filter.
     * <strong>NOTE: It is best practice to null check the value when using it.</strong>
     */
    protected FilterType value;
    /**
     * flag indicating whether or not the filter is applied.
     */
    private boolean enabled;

    /**
     * equals compares filters by this ID, so each concrete filter type needs its own constant. Two
     * different filter classes that return the same ID are treated as the same filter.
     */
    public enum ID {
        NONE,
        LABEL,
        SERVICE,
        FILE_EXTENSION,
        FAVORITE,
        MEDIA_TYPE,
        ARTISTS,
        LOCAL_ONLY,
        DATE_RANGE,
        ALREADY_UPLOADED
    }

    /**
     * Creates a ViewFilter with a value, subclasses may not use the value, if they do they
     * should not forget to null check the field.
     * @param value the value
     */
    public ViewFilter(FilterType value) {
        this.value = value;
    }

    /**
     * Gets the human readable name of the Filter.
     * @param messages messages holder.
     * @return an empty string
     */
    public String getDisplayName(MessageResolver messages) {
        return "";
    }

    /**
     * Gets the human readable description of the filter.
     * @param messages messages holder.
     * @return an empty string
     */
    public String getDescription(MessageResolver messages) {
        return "";
    }

    /**
     * Retrieves the Filter's ID
     * @return ID.NONE
     */
    public ID getFilterId() {
        // Every subclass that keeps this default returns NONE, so under equals it matches any
        // other such filter, whatever its class or value.
        return ID.NONE;
    }

    /**
     * Retrieves the number of elements pointed by this filter.
     * @return getCountFor(getFilterId())
     */
    public int getCount() {
        // Subclasses can override getCountFor alone; this method passes in the filter's own ID.
        return getCountFor(getFilterId());
    }

    /**
     * Retrieves the number of elements pointed by this filter relative to the id.
     * @param id the filter adpater ID.
     * @return 0
     */
    protected int getCountFor(ID id) {
        // Subclasses that do not override getCountFor always report 0.
        return 0;
    }

    /**
     * NOTE: override this if you override getFilterId.
     * Checks if this and another filter are the same.
     * @param object the object to compare to
     * @return true if object is a ViewFilter that is this one or has the same ID
     */
    @Override
    public boolean equals(Object object) {
        /* the filter is the same if they have the same memory address, or if they have
         * the same ID.
         */
        return object instanceof ViewFilter
                && (this == object || getFilterId() == ((ViewFilter) object).getFilterId());
    }

    /**
     * returns a string to be used for comparison between filters of the same type
     * when sorting.
     * @param messages the localization holder.
     * @return the sortKey.
     */

    public String getSortKey(MessageResolver messages) {
        return "";
    }
    /**
     * Retrieve the lock object.
     * @return the lock
     */
    public Object getLock() {
        // The same field that subclasses synchronize on. Callers that read or write value from
        // several threads use this object to keep those steps atomic.
        return lock;
    }
    /**
     * Retrieve the flag indicating whether or not the filter is applied
     * @return enabled
     */
    public boolean isEnabled() {
        // enabled is a plain field with no lock. Its state is independent of whether value is
        // null.
        return enabled;
    }
    /**
     * Set the flag indicating whether or not the filter is applied
     * @param enable flag to enable or disable the filter
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Each setter returns this so the dependencies can be chained after construction. None of them
     * checks for null.
     */
    public ViewFilter setSource(FullSourceViewController source) {
        this.source = source;
        return this;
    }

    public ViewFilter setCustomization(Customization customization) {
        this.customization = customization;
        return this;
    }

    public ViewFilter setController(Controller controller) {
        this.controller = controller;
        return this;
    }

    public ViewFilter setStorage(SyncSource source) {
        this.storage = source;
        return this;
    }

    /**
     * Sets the value of the filter, Please be atomic when setting value.
     * @param value a FilterType value.
     */
    public void setValue(FilterType value) {
        // This assignment is not synchronized. To change value atomically across threads, wrap the
        // call in synchronized (getLock()).
        this.value = value;
    }
}
