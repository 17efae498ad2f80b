/*
 * Shows tooltips in an activity. Callers fill a TooltipParams with an activity, a message, a
 * gravity, a close policy and an anchor. showTooltipParams checks these values, removes the
 * tooltips already shown in that activity, and builds a new tooltip through TooltipBuilder and the
 * Tooltip library. showTooltip is a shortcut that anchors to a view, and dismissTooltips clears
 * every tooltip of an activity.
 */
package com.gallavio.android;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.gallavio.android.controller.TooltipBuilder;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import it.sephiroth.android.library.tooltip.Tooltip;

import app.ui.font.FontUtils;

public class TooltipManager {

    /**
     * Mutable holder for one tooltip request. Gravity starts as BOTTOM, the close policy as b and
     * the timeout as 20 * 1000 = 20000, so a caller only sets the values that differ.
     */
    public static class TooltipParams {
        private Activity activity;
        private Tooltip.Gravity gravity = Tooltip.Gravity.BOTTOM;
        private String message;
        private Point point;
        private Tooltip.ClosePolicy style = Tooltip.ClosePolicy.b;
        private View view;
        private int timeout = 20 * 1000;

        public TooltipParams(Activity activity) {
            setActivity(activity);
        }

        /**
         * Static package-level readers for the two fields that have no public getter, used by
         * showTooltipParams.
         */
        static Tooltip.ClosePolicy getStyle(TooltipParams params) {
            return params.style;
        }

        static int getTimeout(TooltipParams params) {
            return params.timeout;
        }

        public Activity getActivity() {
            return activity;
        }

        public Tooltip.Gravity getGravity() {
            return gravity;
        }

        public String getMessage() {
            return message;
        }

        public Point getPoint() {
            return point;
        }

        public View getView() {
            return view;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setStyle(Tooltip.ClosePolicy style) {
            this.style = style;
        }

        public void setGravity(Tooltip.Gravity gravity) {
            this.gravity = gravity;
        }

        public void setMessage(String message) {
            this.message = message;
        }


        public void setView(View view) {
            this.view = view;
        }
    }


    /**
     * The font file is loaded only when the customization asks for a custom font; otherwise the
     * builder keeps its own typeface.
     */
    private static void applyCustomFont(Activity activity, Tooltip.Builder builder) {
        if (Controller.getInstance().getCustomization().useCustomFont()) {
            builder.typeface(FontUtils.loadTypeface("customFont.ttf", activity));
        }
    }

    /**
     * Exceptions are caught and logged at debug level, so clearing tooltips never throws to the
     * caller.
     */
    public static void dismissTooltips(Activity activity) {
        try {
            Logger.debugWith(TooltipManager.class.getSimpleName(), () -> describeRemoveAll(activity));
            Tooltip.removeAll(activity);
        } catch (Exception e) {
            Logger.debugWith(TooltipManager.class.getSimpleName(), () -> describeDismissError(e));
        }
    }

    private static String describeRemoveAll(Activity activity) {
        return "removing all baloons from activity " + activity;
    }

    private static String describeDismissError(Exception e) {
        return "Issue while dismissing baloon: " + e.getMessage();
    }

    public static void showTooltipParams(TooltipParams params) {
        final String message = params.getMessage();
        final View view = params.getView();
        final Point point = params.getPoint();
        final Activity activity = params.getActivity();
        final Tooltip.Gravity gravity = params.getGravity();
        Logger.debugWith(TooltipManager.class.getSimpleName(), () -> describeShow(message, view));
        // Invalid requests return before removeAll, so a rejected request leaves any visible
        // tooltip in place.
        if (message == null) {
            Logger.info(TooltipManager.class.getSimpleName(), () -> describeNoMessage());
            return;
        } else if (view == null && point == null) {
            Logger.info(TooltipManager.class.getSimpleName(), () -> describeNoView());
            return;
        } else {
            Logger.debugWith(TooltipManager.class.getSimpleName(), () -> describeReplace());
            // Existing tooltips are removed first so that the new one is not shown on top of
            // earlier ones. Unlike dismissTooltips, this call is not guarded by a catch.
            Tooltip.removeAll(activity);
        }
        Tooltip.Builder builder = TooltipBuilder.createTooltip();
        builder.showDelay(150l);
        builder.text(message);
        // When both a view and a point are set, both anchor calls are made, and the point call
        // comes last.
        if (view != null) {
            builder.anchor(view, gravity);
        }
        if (point != null) {
            builder.anchor(point, gravity);
        }
        // A null close policy skips this call, so the builder keeps its own close behaviour and
        // the timeout is not applied either.
        if (TooltipParams.getStyle(params) != null) {
            builder.closePolicy(TooltipParams.getStyle(params), TooltipParams.getTimeout(params));
        }
        applyCustomFont(activity, builder);
        Tooltip.make(activity, builder).show();
    }


    /**
     * Builds a TooltipParams anchored to a view, with the default timeout, and forwards it. A null
     * message, or a null view with no point, makes showTooltipParams log and return without
     * showing anything.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showTooltip(Activity activity, View view, String message, Tooltip.Gravity gravity, Tooltip.ClosePolicy style) {
        TooltipParams params = new TooltipParams(activity);
        params.setView(view);
        params.setMessage(message);
        params.setGravity(gravity);
        params.setStyle(style);
        showTooltipParams(params);
    }

    private static String describeShow(String message, View view) {
        return "Displaying tooltip with message " + message + " on view " + view;
    }

    private static String describeNoMessage() {
        return "requested to show a tooltip with no message, no need to show it";
    }

    private static String describeNoView() {
        return "requested to show a tooltip pointing to null view with no point, not showing it";
    }

    private static String describeReplace() {
        return "removing old tooltips before displaying new one";
    }
}
