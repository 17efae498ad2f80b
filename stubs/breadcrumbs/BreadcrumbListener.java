// Stand-in for the breadcrumbs library's callback (moe.feng BreadcrumbsView, JitPack only), under
// the name its callers import: told when a crumb is tapped or its entry changes.
package breadcrumbs;

public interface BreadcrumbListener<T> {
    void onItemClick(T item, int index);

    void onItemChange(T item, int index);
}
