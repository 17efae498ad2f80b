package views;

import com.gallavio.client.source.Label;

/**
 * A label screen that can ask the user for a label's new name and rename it.
 */
public interface LabelRenameView {

    void promptLabelNameAndRename(Label label);
}
