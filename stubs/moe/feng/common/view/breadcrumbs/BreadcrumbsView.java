// Stand-in for moe.feng's BreadcrumbsView (JitPack only): a horizontal row of crumbs, each showing
// its selected entry; tapping a crumb tells the callback which one.
package moe.feng.common.view.breadcrumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import breadcrumbs.BreadcrumbListener;
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem;

public class BreadcrumbsView extends HorizontalScrollView {

    private final LinearLayout row;
    private final List<BreadcrumbItem> items = new ArrayList<>();
    private BreadcrumbListener callback;

    public BreadcrumbsView(Context context) {
        this(context, null);
    }

    public BreadcrumbsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public <T extends BreadcrumbItem> void setCallback(BreadcrumbListener<T> callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public <T extends BreadcrumbItem> void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        row.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView crumb = new TextView(getContext());
            crumb.setText(i == 0 ? items.get(i).getSelectedItem() : " > " + items.get(i).getSelectedItem());
            crumb.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onItemClick(items.get(index), index);
                }
            });
            row.addView(crumb);
        }
    }
}
