// Stand-in for moe.feng's BreadcrumbItem (JitPack only): the entries of one crumb, the first shown.
package moe.feng.common.view.breadcrumbs.model;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbItem {

    private final List<String> items;
    private int selectedIndex;

    public BreadcrumbItem(List<String> items) {
        this.items = new ArrayList<>(items);
    }

    public String getSelectedItem() {
        return items.isEmpty() ? "" : items.get(selectedIndex);
    }
}
