/*
 * Base for shared label screens. It hosts a child CollaborativeLabelsFragment supplied by the
 * subclass and, on resume, handles a pending join request stored in the controller's global
 * properties. onCreateView adds the child only when none exists under TAG_FRAGMENT and passes this
 * fragment's arguments along. When a join token is present, either an introduction is shown first,
 * with the global join entries cleared and the action run as its callback, or the join is
 * submitted at once. Both paths build a LabelJoinerController on the current view.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.CollaborativeLabelsFragment;
import com.gallavio.android.controller.AndroidJoinerViewController;
import com.gallavio.android.controller.LabelJoinerController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Controller.GlobalProperty;
import com.gallavio.client.source.Labels;
import com.gallavio.util.IntroduceYourselfUtil;

import app.display.BaseScreen;

import java.util.Arrays;

public abstract class SharedLabelFragment extends BasicFragment {

    /**
     * This tag finds an existing child, so a recreated view does not add a second labels fragment.
     */
    public static final String TAG_FRAGMENT =
            "com.gallavio.android.activities.CollaborativeLabelsFragment";

    private AndroidJoinerViewController buildActionHandler(String token,
                                                          String labelName, String sourceTypes) {
        // Uses getView(), so it can only run once the view exists, as it does from onResume.
        LabelJoinerController labelJoinerController =
                LabelJoinerController.create(getView(), token);
        labelJoinerController.setLabelName(labelName);
        labelJoinerController.setSourceTypes(sourceTypes);
        return labelJoinerController;
    }

    private String parseSourceTypes(String sourceTypes) {
        // For example "a,b" becomes ["a","b"] before Labels.toCategory turns the list into a
        // category string.
        String[] items = sourceTypes.split(",");
        return Labels.toCategory(Arrays.asList(items));
    }

    private void applyJoin(String token, String labelName, String sourceTypes) {
        // The join path calls submit with the token.
        buildActionHandler(token, labelName, sourceTypes).submit(token);
    }

    private void applyLeave(String token, String labelName, String sourceTypes) {
        // This path calls executeAction with the token instead of submit.
        buildActionHandler(token, labelName, sourceTypes).executeAction(token);
    }

    private void applyLeaveAfterIntro(String token, String labelName,
                                      String sourceTypes) {
        applyLeave(token, labelName, sourceTypes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the options menu callbacks to reach this fragment and its subclasses.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View v = inflater.inflate(R.layout.sharedview, container, false);
        FragmentManager fm = getChildFragmentManager();
        CollaborativeLabelsFragment fragment =
                (CollaborativeLabelsFragment) fm.findFragmentByTag(TAG_FRAGMENT);

        // After recreation the fragment manager restores the child under the same tag, so a new
        // one is only made when none is found.
        if (fragment == null) {
            Fragment labelsFragment = createLabelsFragment();
            if (getArguments() != null) {
                // If the child already has arguments, this fragment's entries are copied into them
                // and overwrite equal keys; otherwise this fragment's bundle is set on the child
                // as is.
                if (labelsFragment.getArguments() != null) {
                    labelsFragment.getArguments().putAll(getArguments());
                } else {
                    labelsFragment.setArguments(getArguments());
                }
            }
            fm.beginTransaction().replace(R.id.labels_fragment_container, labelsFragment, TAG_FRAGMENT).commit();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token key alone gates the flow; the name and source types are read alongside it.
        if (Controller.getGlobalProperties().containsKey(GlobalProperty.JOIN_LABEL_TOKEN)) {
            final String token = Controller.getGlobalProperties().get(GlobalProperty.JOIN_LABEL_TOKEN);
            final String labelName = Controller.getGlobalProperties().get(GlobalProperty.JOIN_LABEL_NAME);
            final String sourceTypes =
                    Controller.getGlobalProperties().get(GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
            // The categories are only used to build the introduction parameters.
            String categories = parseSourceTypes(sourceTypes);
            IntroduceYourselfUtil introducer = IntroduceYourselfUtil.create();
            if (introducer.isEnabled()) {
                // The entries are removed before the introduction is shown, so a later resume does
                // not start it again.
                Controller.getGlobalProperties().remove(GlobalProperty.JOIN_LABEL_TOKEN);
                Controller.getGlobalProperties().remove(GlobalProperty.JOIN_LABEL_NAME);
                Controller.getGlobalProperties().remove(GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
                // The callback uses the captured values because the global entries are already
                // gone.
                introducer.showIntroduction((BaseScreen) getActivity(),
                        130, () -> applyLeaveAfterIntro(token, labelName, sourceTypes),
                        IntroduceYourselfUtil.createJoinLabelParams(categories, labelName));
            } else {
                // Without an introduction the join is submitted straight away.
                applyJoin(token, labelName, sourceTypes);
            }
        }
    }

    /**
     * Called only when no child exists under TAG_FRAGMENT; the returned fragment receives this
     * fragment's arguments.
     */
    protected abstract CollaborativeLabelsFragment createLabelsFragment();
}
