/*
 * Describes one item as a title plus ordered label/value rows.
 */
package com.gallavio.client.collection;

import java.util.List;

public interface ItemDetails {

    List<DetailEntry> getDetails();

    String getTitle();

    /**
     * A row's label and value are final and set once in the constructor.
     */
    class DetailEntry {
        public final String label;
        public final String value;

        public DetailEntry(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }
}
