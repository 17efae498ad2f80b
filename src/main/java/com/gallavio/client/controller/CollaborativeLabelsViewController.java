/*
 * Labels controller for collaborative labels. It loads label rows from a separate storage object,
 * using an id, name, shared flag and limit fixed at construction, and hands the resulting cursor
 * to the view. Each per-label action (open, rename, cover, share, remove, add items) goes through
 * a fresh LabelActionController built from that label's own source. The count reported to the view
 * is held separately and changes only through setCount.
 */
package com.gallavio.client.controller;

import app.collage.MontagePlayer;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.ItemStorageAccess;

import app.display.BaseScreen;

import views.LabelsView;

import java.util.Vector;

/**
 * This controller handles all the actions necessary to make the collaborative
 * labels screen work properly.
 */
public class CollaborativeLabelsViewController extends LabelsViewController {

    private final app.localization.MessageResolver strings2;
    private final BaseScreen permissions;
    private final Controller controller5;
    private final LabelsView view3;
    /**
     * Starts at zero and changes only through setCount. Both getItemCount and getTotalCount report
     * it, independent of the labelCount computed in reloadLabels.
     */
    private int count;
    private final String labelId;
    private final String labelName;
    private final boolean includeShared;
    /**
     * Passed to openStorage on every reload; create fills it from its count argument.
     */
    private final int limit;
    private final ItemStorageAccess labelSource;
    private final Labels labels;

    CollaborativeLabelsViewController(LabelsView labelsView, BaseSource source, Controller controller,
                                      BaseScreen permissions, String[] namespaces, String labelId, String labelName,
                                      boolean includeShared, int limit, ItemStorageAccess labelSecondary, Labels labels,
                                      app.localization.MessageResolver strings, MontagePlayer montagePlayer) {
        // The superclass gets the label name and shared flag but not the id, limit, storage or
        // labels object. This class keeps those itself for reloadLabels and createLabelHandler.
        super(labelsView, source, controller, permissions, namespaces, labelName, includeShared, montagePlayer);

        this.controller5 = controller;
        this.view3 = labelsView;
        this.labelId = labelId;
        this.labelName = labelName;
        this.includeShared = includeShared;
        this.limit = limit;
        this.labelSource = labelSecondary;
        this.labels = labels;
        this.permissions = permissions;
        this.strings2 = strings;
    }

    /**
     * This method creates a new CollaborativeLabelsViewController for the
     * collaborative labels source.
     */
    public static CollaborativeLabelsViewController create(LabelsView screen, BaseScreen permissions, String labelId, String labelName, boolean isShared, int count, MontagePlayer montagePlayer) {
        
        Controller controller = Controller.getInstance();
        ItemStorageAccess storage = CollaborativeLabelsManager.create();
        BaseSource collaborativeSource = controller.getTaskQueue().getSource(2048);
        app.localization.MessageResolver strings = controller.getStorage();

        // The namespaces cover both the default and the shared origins, passed as their string
        // forms.
        CollaborativeLabelsViewController controlCollaborative = new CollaborativeLabelsViewController(screen, collaborativeSource, controller, permissions,
                new String[]{ Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString() }, labelId, labelName, isShared, count, storage, controller.getLabels(), strings, montagePlayer);

        return controlCollaborative;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public String getEmptyText() {
        return strings2.getString("collaborative_empty_view_description");
    }

    @Override
    public String getEmptyTitle() {
        return strings2.getString("collaborative_empty_view_title");
    }

    public void setCount(int counter) {
        count = counter;
    }

    @Override
    public int getTotalCount() {
        return count;
    }

    @Override
    public void onLabelOpened(Label label) {
        com.gallavio.util.Logger.debugWith("CollaborativeLabelsViewController", () -> shareLabelLog());
        // Every action builds a new handler for the label, so no handler state carries over
        // between calls.
        createLabelHandler(label).openSecureLink(label);
    }

    @Override
    public void editLabel(Label label) {
        com.gallavio.util.Logger.debugWith("CollaborativeLabelsViewController", () -> renameLabelLog());
        createLabelHandler(label).renameLabel(label);
    }

    @Override
    public void updateLabelEntry(Long idThumb, Label label) {
        com.gallavio.util.Logger.debugWith("CollaborativeLabelsViewController", () -> setCoverLog());
        createLabelHandler(label).addItemToLabel(idThumb, label);
    }

    @Override
    public void onLabelShared(Label label) {
        com.gallavio.util.Logger.debugWith("CollaborativeLabelsViewController", () -> getLinkLog());
        createLabelHandler(label).shareLabel(label);
    }

    @Override
    public void onLabelRemoved(Label label) {
        com.gallavio.util.Logger.debugWith("CollaborativeLabelsViewController", () -> removeLabelLog());
        createLabelHandler(label).deleteLabel(label, null);
    }

    @Override
    public void reloadLabels() {
        // The query always uses the values fixed at construction, so each reload asks for the same
        // label set.
        com.gallavio.client.storage.Cursor2 cursor = labelSource.openStorage(
                labelId, labelName, includeShared, limit);
        // A null cursor gives a label count of zero, and the view still receives that null cursor.
        labelCount = cursor != null ? cursor.getCount() : 0;
        view3.setLabels(cursor);
        // Runs last, after both the count and the view's cursor have been updated.
        updateLoadingView();
    }

    protected LabelActionController createLabelHandler(Label label){
        // The per-label source comes from the labels object and the global task queue, not from
        // the source passed to the constructor.
        BaseSource labelSource = this.labels.getLabelIcon(Controller.getInstance().getTaskQueue(), label);
        return new LabelActionController(controller5, labelSource, permissions);
    }

    @Override
    public void addItemsToLabel(Vector<Long> itemKeys, Label label, boolean showMessage) {
        com.gallavio.util.Logger.debugWith("CollaborativeLabelsViewController", () -> addToLabelLog());
        createLabelHandler(label).addItemsToLabel(itemKeys, label, showMessage);
    }

    private static String shareLabelLog() {
        return "Share label with permissions";
    }

    private static String renameLabelLog() {
        return "Calling renameLabel";
    }

    private static String setCoverLog() {
        return "Calling setCover";
    }

    private static String getLinkLog() {
        return "Calling getLink";
    }

    private static String removeLabelLog() {
        return "Calling removeLabel";
    }

    private static String addToLabelLog() {
        return "Calling addToLabel";
    }

}
