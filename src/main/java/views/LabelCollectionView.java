package views;

/**
 * A collection screen whose controller tells it to redraw when the label's membership changes.
 */
public interface LabelCollectionView {

    void updateView();
}
