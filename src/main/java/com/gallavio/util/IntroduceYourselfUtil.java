package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.domain.profile.ProfileHelper;

import app.display.BaseScreen;
import app.display.ScreenNavigator;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to run the "Introduce Yourself" screen if the user hasn't
 * completed it yet
 */
public class IntroduceYourselfUtil {

    /**
     * Extra-map keys read by the Introduce Yourself screen. The mode travels as the int from
     * IntroduceYourselfMode.value(), not as the enum.
     */
    public static final String INTRODUCE_YOURSELF_MODE_PARAM = "introduce_yourself_mode_param";
    public static final String LABEL_TYPE_PARAM = "label_type_param";
    public static final String LABEL_NAME_PARAM = "label_name_param";

    /**
     * Each mode has a distinct power-of-two value. A value passed through a params map is turned
     * back into a mode with fromValue.
     */
    public enum IntroduceYourselfMode {
        NORMAL(1),
        JOIN_LABEL(2),
        JOIN_FAMILY(4),
        CREATE_FAMILY(8),
        ACTION_ON_LABEL(16);
        private final int value;
        IntroduceYourselfMode(int value) { this.value = value; }
        int value() { return this.value; }

        public static IntroduceYourselfMode fromValue(int value) {
            for (IntroduceYourselfMode mode : IntroduceYourselfMode.values()) {
                if (mode.value() == value) {
                    return mode;
                }
            }
            // Any unknown value, including 0, falls back to NORMAL rather than failing.
            return NORMAL;
        }
    }

    private final ScreenNavigator navigator;
    private final ProfileHelper profileHelper;

    IntroduceYourselfUtil(ScreenNavigator navigator, ProfileHelper profileHelper) {
        this.navigator = navigator;
        this.profileHelper = profileHelper;
    }

    public static Map<String, Object> createJoinFamilyParams() {
        Map<String, Object> params = new HashMap<>();
        params.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.JOIN_FAMILY.value());
        return params;
    }

    public static Map<String, Object> createJoinLabelParams(String labelType, String labelName) {
        Map<String, Object> params = new HashMap<>();
        params.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.JOIN_LABEL.value());
        params.put(LABEL_TYPE_PARAM, labelType);
        params.put(LABEL_NAME_PARAM, labelName);
        return params;
    }

    public static Map<String, Object> createActionOnLabelParams(String labelType) {
        Map<String, Object> params = new HashMap<>();
        params.put(INTRODUCE_YOURSELF_MODE_PARAM, IntroduceYourselfMode.ACTION_ON_LABEL.value());
        params.put(LABEL_TYPE_PARAM, labelType);
        return params;
    }

    /**
     * Both dependencies come from the Controller singleton, so this must only be called after the
     * controller is set up.
     */
    public static IntroduceYourselfUtil create() {
        return new IntroduceYourselfUtil(
                Controller.getInstance().getConnectionProvider(),
                Controller.getInstance().getProfileHelper());
    }

    /**
     * True only while the profile name is empty. Once a name is set, the screen is skipped.
     */
    public boolean isEnabled() {
        return profileHelper.isNameEmpty();
    }

    /**
     * Run the Introduce Yourself screen if the user has not completed it yet
     *
     * @param callerScreen The screen which is requesting the introduction
     * @param callerScreenId The screen id of the screen which is requesting the introduction
     * @param continuationTask The task to execute when the introduce yourself screen complete
     */
    public void runIntroduction(BaseScreen callerScreen, int callerScreenId, Runnable continuationTask) {
        // Null extras means the screen opens with no mode param.
        showIntroduction(callerScreen, callerScreenId, continuationTask, null);
    }

    /**
     * Run the Introduce Yourself screen if the user has not completed it yet
     *
     * @param callerScreen The screen which is requesting the introduction
     * @param callerScreenId The screen id of the screen which is requesting the introduction
     * @param continuationTask The task to execute when the introduce yourself screen complete
     * @param extra Extra param for the introduce yourself screen
     */
    public void showIntroduction(BaseScreen callerScreen, int callerScreenId, Runnable continuationTask, Map<String, Object> extra) {
        // Any exception is logged and swallowed. If the navigator or the continuation throws, the
        // caller sees nothing. With a null continuationTask and the screen disabled, the resulting
        // NullPointerException is only logged.
        try {
            if (isEnabled()) {
                // The continuation is handed to the navigator, so it runs on the screen's result
                // and not here.
                navigator.startScreenWithResultCallback(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID, extra, callerScreenId, callerScreen, continuationTask);
            } else {
                continuationTask.run();
            }
        } catch (Exception e) {
            Logger.errorWithCause("IntroduceYourselfUtil", () -> "IntroduceYourself error", e);
        }
    }
}
