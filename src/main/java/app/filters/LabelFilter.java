/*
 * Filters a view by a label and builds its display name from the label record the controller
 * currently holds, found by the stored label's id.
 */
package app.filters;

import app.localization.MessageResolver;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelTitleFormatter;
import com.gallavio.util.ObjectUtils;
import com.gallavio.util.StringUtil;

public class LabelFilter extends ViewFilterBase<Label> {

    public LabelFilter(Label value) {
        super(value);
    }

    private String formatLabelName(Label origin) throws Exception {
        return LabelTitleFormatter.formatTaggedTitle(value.getName(),
                origin.getOrigin());
    }

    private Label findLabel() {
        return controller.getLabels().getLabelById(value.getId());
    }

    @Override
    public String getDisplayName(MessageResolver resolver) {
        // An unknown id, a default-origin "gallery" label or a highlight label all yield an empty
        // name, so nothing is shown for them.
        Label label = findLabel();
        String displayName = "";

        if (label == null) {
            return displayName;
        }

        if (label.isDefaultOrigin() && "gallery".equals(label.getLabelType())) {
            return displayName;
        }

        if (label.isHighlight()) {
            return displayName;
        }

        // The value must be replaced first: formatLabelName reads value.getName(), so the name
        // comes from the fresh record rather than the one the filter was built with.
        setValue(label);
        String labelName =
                ObjectUtils.getOrDefault(() -> formatLabelName(label), "");
        // With "" as the fallback given to getOrDefault, a blank formatted name leaves displayName
        // empty instead of filling the template with nothing.
        if (StringUtil.isNotBlank(labelName)) {
            String labelFilteredWith = resolver.getString("actionbar_items_filtered_with_label");
            displayName = StringUtil.replaceAllOccurrences(labelFilteredWith, "${LABEL}", labelName);
        }
        return displayName;
    }

    @Override
    public ID getFilterId() {
        return ID.LABEL;
    }
}
