/*
 * Shows highlights whose labels come from Flashback or event origins and handles the user's
 * actions on them. Discarding is two-step: a label is marked deleted at once, then an undo dialog
 * either restores it or deletes it for good. selectLabel stores the chosen label and opens a label
 * picker. Later, renameCurrentLabel or moveCurrentLabel acts on that stored label and then clears
 * it. Sharing, secure links and album operations go to a new HighlightActionsController on each
 * call.
 */
package com.gallavio.client.controller;


import android.content.Context;

import app.display.BaseScreen;
import app.display.ScreenContainer;

import com.gallavio.client.source.FlashbackTitleBuilder;
import com.gallavio.client.source.FlashbackTitleMode;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;

import options.LabelOptions;

import views.LabelsView;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller for showing and handling Flashback and event labels.
 */
public class FlashbackLabelController extends LabelsViewController {

    private Label currentLabel;

    public FlashbackLabelController(
            LabelsView ds,
            BaseScreen bs,
            ActivityEventHandler player) {
        // Passes the source with id 2048 and the two origins FLASHBACK and EVENT to the base
        // labels controller; openLabelPicker sends the same id to the picker.
        super(
                ds,
                Controller.getInstance().getTaskQueue().getSource(2048),
                Controller.getInstance(),
                bs,
                new String[] { Labels.Origin.FLASHBACK.toString(), Labels.Origin.EVENT.toString() },
                "created",
                false,
                player);
    }

    /**
     * The label disappears before the user decides. Undo clears its deleted mark, and any other
     * outcome deletes it without pushing the change.
     */
    public static void confirmDiscardHighlights(
            final Label l,
            final BaseScreen before) {

        // delete the label for now
        LabelActionController.markLabelAsDeleted(l);

        // bring up undo dialog with undo option
        Controller.getInstance().getConnectionProvider().showConfirmDialog(
                before,
                Controller.getInstance().getStorage().getString("highlights_discarded"),
                Controller.getInstance().getStorage().getString("highlights_undo_action"),
                () -> restoreLabel(l),
                () -> {
                    // not undone: actually remove the label
                    discardLabel(l);
                }
        );

    }

    /**
     * Only labels whose origin is exactly "flashback" get a generated title, based on the current
     * time in NYearsAgo mode; any other origin keeps its own name.
     */
    private String buildLabelTitle(final Label l) {
        // if it's a Flashback label then set the album title based on the
        // label title
        if ("flashback".equals(l.getOrigin())) {
            FlashbackTitleBuilder builder = new FlashbackTitleBuilder(Controller.getInstance().getStorage(), System::currentTimeMillis);
            return builder.buildTitleWithMode(l, FlashbackTitleMode.NYearsAgo);
        } else {
            return l.getName();
        }
    }

    private void openLabelPicker(final Label l) {
        Map<String, Object> bundle = new HashMap<>();
        bundle.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        bundle.put("PARAM_DEFAULT_ALBUM_NAME", buildLabelTitle(l));

        // The picker is started with request code 123, and the inherited view must be a
        // ScreenContainer or the cast throws.
        Controller.getInstance().getConnectionProvider().startScreenWithContainer(
                Controller.ScreenID.LABEL_PICKER_SCREEN_ID,
                bundle,
                123,
                (ScreenContainer) view
        );
    }

    private static void restoreLabel(Label l) {
        LabelActionController.markLabelAsDeleted(l, false);
    }

    private static void discardLabel(Label l) {
        setLabelDiscarded(l, false);
    }

    /**
     * When push is false the deletion is not pushed; the undo dialog's discard path uses false.
     */
    public static void setLabelDiscarded(Label l, boolean push) {
        LabelActionController.performDeleteLabel(l, null, push);
    }

    @Override
    public String getEmptyText() {
        return Controller.getInstance().getStorage().getString(
            "highlights_empty_view_text"
        );
    }

    @Override
    public String getEmptyTitle() {
        return Controller.getInstance().getStorage().getString(
            "highlights_empty_view_title"
        );
    }

    @Override
    public boolean shouldShowLoading() {
        return false;
    }

    // action handlers
    public void selectLabel(Label l) {
        // This stored label is what renameCurrentLabel and moveCurrentLabel act on once the picker
        // returns.
        this.currentLabel = l;
        openLabelPicker(l);
    }

    public void openLabelInContext(Label l, Context ctx) {
        new HighlightActionsController().shareHighlight(l, ctx);
    }

    public void handleLabelAction(Label l, LabelOptions opt) {
        new HighlightActionsController().shareWith(l, opt);
    }

    public void handleLabelDefault(Label l) {
        new HighlightActionsController().openSecureLinkScreen(l);
    }

    /**
     * Opens the highlight in its label view.
     */
    public void openLabel(Label l) {
        openFlashback(l, false);
    }

    /**
     * Opens the highlight in its label view, which starts its montage when playMontage is set and
     * the montage can be played.
     */
    public void openFlashback(Label l, boolean playMontage) {
        Controller.getInstance().getConnectionProvider().setLabelSelected(l, playMontage);
    }

    /**
     * Plays the highlight's montage: in its label view when withLabelView is set, otherwise at
     * once through the montage player of this controller.
     */
    public void playMontage(Label l, boolean withLabelView) {
        if (withLabelView) {
            openFlashback(l, true);
        } else {
            onLabelToggled(l, true);
        }
    }

    public void clearCurrentLabel() {
        this.currentLabel = null;
    }

    /**
     * Converts the stored label into an album with the new name, then clears it; a second call
     * without a new selectLabel passes null.
     */
    public void renameCurrentLabel(String newName) {
        new HighlightActionsController().convertToAlbumAsync(currentLabel, newName);
        this.currentLabel = null;
    }


    /**
     * Merges the stored label into the target label, then clears the stored label, as
     * renameCurrentLabel does.
     */
    public void moveCurrentLabel(Label target) {
        new HighlightActionsController().mergeHighlights(currentLabel, target);
        this.currentLabel = null;
    }

}
