package views;

import com.gallavio.client.storage.Cursor2;

/**
 * A view that lists labels for a LabelsViewController: the controller hands it the loaded labels
 * and the loading state, and asks whether it picks labels or is in multiselect.
 */
public interface LabelsView {

    boolean isLabelPicker();

    boolean isMultiSelectOn();

    void setLabels(Cursor2 labels);

    void setLoadingViewVisibility(boolean visible);
}
