/*
 * Callback that receives the label a user has selected.
 */
package app.display;

import com.gallavio.client.source.Label;

public interface LabelSelectionListener {
    void onLabelSelected(Label label);
}
