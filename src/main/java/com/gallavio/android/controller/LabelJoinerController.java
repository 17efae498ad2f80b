/*
 * Runs the prompt that asks the user to join a shared label. Texts are read from stored strings,
 * with the label name set through setLabelName substituted into the title. Accepting executes
 * JoinLabelAsyncTask, and both accepting and declining disable the prompt and remove the three
 * join properties from the global properties. onLabelJoined receives the task's result. A
 * successful join opens a screen chosen from the category of the comma-separated source types, and
 * any other result shows an error message keyed by that result.
 */
package com.gallavio.android.controller;

import android.os.Bundle;
import android.view.View;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.activities.JoinLabelAsyncTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.Arrays;

public class LabelJoinerController extends AndroidJoinerViewController
    implements JoinLabelAsyncTask.LabelJoinObserver {

    private final String logTag = "AndroidLabelJoinerController";

    /**
     * Built once per controller; an AsyncTask may be executed only once, so joinLabel must not run
     * twice on the same instance.
     */
    private final JoinLabelAsyncTask joinTask;

    private String labelName;
    private String sourceTypes;

    public LabelJoinerController(View contentView, String labelName) {
        super(contentView);
        joinTask = JoinLabelAsyncTask.create(labelName, this);
        updateTexts();
    }

    private static AndroidDisplayManager getActivity() {
        return (AndroidDisplayManager) Controller.getInstance().getConnectionProvider();
    }

    @Override
    protected Runnable createAction(String token) {
        // The token is not used; accepting always runs the same join task.
        return this::joinLabel;
    }

    @Override
    protected Runnable createDismissAction() {
        return this::declineJoin;
    }

    private void joinLabel() {
        joinTask.execute();
        // Disabling right after starting the task keeps the prompt from starting a second join.
        setEnabled(false);
        clearJoinPreferences();
    }

    private void declineJoin() {
        setEnabled(false);
        clearJoinPreferences();
    }

    private void clearJoinPreferences() {
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
        Controller.getInstance().getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
    }

    private void updateTexts() {
        String questionText = Controller.getInstance().getStorage().getString("label_join_question");
        // Replaces every placeholder with the name; for example "Join ${LABEL_NAME}?" with the
        // name "Trip" becomes "Join Trip?".
        String title = StringUtil.replaceAllOccurrences(questionText, "${LABEL_NAME}", labelName);
        setTitle(title);

        String acceptText = Controller.getInstance().getStorage().getString("label_accept_join");
        setMessage(acceptText);

        String declineText = Controller.getInstance().getStorage().getString("label_decline_join");
        setButtonText(declineText);
    }

    public static LabelJoinerController create(final View contentView, String labelName) {
        return new LabelJoinerController(contentView, labelName);
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
        updateTexts();
    }

    public void setSourceTypes(String sourceTypes) {
        this.sourceTypes = sourceTypes;
    }

    private void openLabel(Label label) {
        try {
            String category = Labels.toCategory(
                    Arrays.asList(sourceTypes.split(",")));
            switch (category) {
                case "docs":
                    Bundle collectionBundle = new Bundle();
                    collectionBundle.putString("EXTRA_LABEL_ORIGIN",
                            Labels.Origin.SHARED.toString());
                    collectionBundle.putString("EXTRA_LABEL_ID",
                            label.getGuid());
                    collectionBundle.putString("EXTRA_LABEL_NAME",
                            label.getName());

                    // Shared document labels open the collection screen with origin, ID and name.
                    getActivity().openScreen(Controller.ScreenID.SET_COLLECTION_SCREEN_ID,
                            collectionBundle);
                    break;
                case "gallery":
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_LABEL_NAME", label.getName());

                    bundle.putString("EXTRA_LABEL_ID", label.getGuid());
                    // Gallery labels additionally carry the item count to the album screen.
                    bundle.putInt("EXTRA_ALBUM_ITEMS_COUNT", label.getItemsCount());
                    bundle.putString("EXTRA_LABEL_ORIGIN",
                            Labels.Origin.SHARED.toString());

                    getActivity().openScreen(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID,
                            bundle);
                    break;
                default: Logger.error(logTag, "Unsupported sourceTypes: " + sourceTypes);
            }
        } catch (Exception ex) {
            Logger.errorWithCause(logTag, "Failed to handle label join action", ex);
        }
    }

    private void showJoinResult(JoinLabelAsyncTask.LabelJoinObserver.JoinResult result) {
        if (result.equals(JoinLabelAsyncTask.LabelJoinObserver.JoinResult.LabelOwner)) {
            String key = "join_own_label_toast";
            if (!StringUtil.isBlank(sourceTypes)) {
                // The category is appended to the message key; for example a gallery category
                // gives "join_own_label_toast__gallery". With blank source types the plain key is
                // used.
                key += "__" + Labels.toCategory(
                        Arrays.asList(sourceTypes.split(",")));
            }
            ErrorNotifier.showErrorKey(key);
        } else {
            ErrorNotifier.showErrorKey("label_join_failed_message");
        }
    }

    /**
     * @param result Result of the attempt to join a label
     */
    @Override
    public void onLabelJoined(JoinLabelAsyncTask.LabelJoinObserver.JoinResult result, Label joinedLabel) {
        // An OK result without a label is handled like a failure, which shows the generic join
        // failure message.
        if (result.equals(JoinLabelAsyncTask.LabelJoinObserver.JoinResult.OK) && joinedLabel != null) {
            openLabel(joinedLabel);
        } else {
            showJoinResult(result);
        }
    }
}
