// Stands in for it.sephiroth.android.library.tooltip (tooltip balloons), which Maven Central does
// not serve. Members are the ones the app calls, under the names it calls them; a tooltip is a
// PopupWindow with the text, anchored to a view or a point of the activity's window.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class Tooltip {

    private static final List<TooltipView> shown = new ArrayList<>();

    private Tooltip() {
    }

    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /** When a shown tooltip closes by itself: on a touch, after the timeout, or both. */
    public static final class ClosePolicy {
        /** Closes on a touch anywhere and after the timeout. */
        public static final ClosePolicy b = new ClosePolicy(true);
        /** Closes only after the timeout. */
        public static final ClosePolicy g = new ClosePolicy(false);

        final boolean closeOnTouch;

        private ClosePolicy(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
        }
    }

    /**
     * The d, i and j flags set on this builder are stored but never read by the tooltip.
     */
    public static class Builder {
        final int id;
        View anchorView;
        Point anchorPoint;
        Gravity gravity = Gravity.BOTTOM;
        CharSequence text;
        ClosePolicy closePolicy = ClosePolicy.b;
        long timeout;
        long showDelay;
        Typeface typeface;
        int textAppearance;
        boolean d;
        boolean i;
        boolean j;

        public Builder() {
            this(0);
        }

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchorView = view;
            this.gravity = gravity;
            return this;
        }

        public Builder anchor(Point point, Gravity gravity) {
            this.anchorPoint = point;
            this.gravity = gravity;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeoutMillis) {
            this.closePolicy = policy;
            this.timeout = timeoutMillis;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /** Delay before the tooltip shows, in milliseconds. */
        public Builder showDelay(long delayMillis) {
            this.showDelay = delayMillis;
            return this;
        }

        public Builder d(boolean value) {
            this.d = value;
            return this;
        }

        public Builder i(boolean value) {
            this.i = value;
            return this;
        }

        public Builder j(boolean value) {
            this.j = value;
            return this;
        }

        /** Text appearance style of the balloon. */
        public Builder withStyleId(int styleRes) {
            this.textAppearance = styleRes;
            return this;
        }
    }

    /** A tooltip made for an activity; show() shows it. */
    public static final class TooltipView {
        private final Context context;
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        public void show() {
            handler.postDelayed(this::showNow, builder.showDelay);
        }

        private void showNow() {
            View anchor = builder.anchorView;
            if (anchor == null && context instanceof Activity) {
                anchor = ((Activity) context).getWindow().getDecorView();
            }
            if (anchor == null || anchor.getWindowToken() == null) {
                return;
            }
            // The text is shown as a plain TextView with no balloon frame or arrow, unlike the
            // library's tooltip.
            TextView textView = new TextView(context);
            if (builder.textAppearance != 0) {
                textView.setTextAppearance(builder.textAppearance);
            }
            textView.setText(builder.text);
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            popup = new PopupWindow(textView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(builder.closePolicy.closeOnTouch);
            popup.setFocusable(false);
            if (builder.closePolicy.closeOnTouch) {
                textView.setOnClickListener(v -> hide());
            }
            if (builder.anchorPoint != null) {
                popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY,
                        builder.anchorPoint.x, builder.anchorPoint.y);
            } else if (builder.gravity == Gravity.TOP) {
                popup.showAsDropDown(anchor, 0, -2 * anchor.getHeight());
            } else {
                popup.showAsDropDown(anchor);
            }
            synchronized (shown) {
                shown.add(this);
            }
            if (builder.timeout > 0) {
                handler.postDelayed(this::hide, builder.timeout);
            }
        }

        void hide() {
            handler.removeCallbacksAndMessages(null);
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            synchronized (shown) {
                shown.remove(this);
            }
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /** Hides the tooltips of the context that were built with this id. */
    public static void remove(Context context, int id) {
        for (TooltipView view : snapshot()) {
            if (view.context == context && view.builder.id == id) {
                view.hide();
            }
        }
    }

    public static void removeAll(Context context) {
        for (TooltipView view : snapshot()) {
            if (view.context == context) {
                view.hide();
            }
        }
    }

    private static List<TooltipView> snapshot() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }
}
