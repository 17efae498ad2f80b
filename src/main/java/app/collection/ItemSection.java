/*
 * A named group of item records with labels. getLabelText turns the label list into one category
 * string through Labels.toCategory.
 */
package app.collection;

import com.gallavio.client.source.Labels;

import java.util.List;
import java.util.Vector;

public class ItemSection {

    private String name;
    private Vector<ItemRecord> items;

    private List<String> labels;

    public ItemSection(String name, Vector<ItemRecord> items, List<String> labels) {
        this.name = name;
        this.items = items;
        this.labels = labels;
    }

    public Vector<ItemRecord> getItems() {
        return items;
    }

    public String getLabelText() {
        return Labels.toCategory(this.labels);
    }

}
