package com.gallavio.client.source.filters;

/**
 * Builds the view filter for a filter id and its value; the full source view asks it for each
 * filter it applies.
 */
public interface ViewFilterCreator {

    ViewFilter create(ViewFilter.ID filterId, Object filterValue);
}
