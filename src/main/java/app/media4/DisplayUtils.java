/*
 * Static helpers for screen geometry, text truncation, byte-size formatting, activity lifecycle
 * checks and one media-library flag update. getNavigationBarSize compares the default display's
 * usable size with its real size. hasNavigationBar makes a similar comparison through the current
 * activity and caches the answer. formatSize depends on two private helpers that must pick
 * matching divisors and unit labels. isPointInsideView writes into one shared static array, so its
 * calls should stay on one thread.
 */
package app.media4;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.ui.application.ApplicationState;
import app.resources.ResourceIds2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DisplayUtils {
    /**
     * Byte counts of one GiB (1024^3), MiB (1024^2) and KiB. The divisor argument is compared to
     * these exactly, so callers must pass these values to force a unit.
     */
    private static final double RT_GIB = 1.073741824E09;
    private static final double RT_MIB = 1.048576E06;
    private static final double RT_KIB = 1024.0;

    /**
     * Reused by every isPointInsideView call, which saves allocating an array each time.
     */
    private static int[] locationBuffer = new int[2];
    public static boolean isTablet = false;
    /**
     * Null until the first hasNavigationBar call, then the answer for the rest of the process;
     * nothing in this class resets it, for example on rotation.
     */
    private static Boolean navigationBarCache;


    /**
     * Returns the size of the display area available to the application.
     */
    @NonNull
    public static Point getDisplaySize(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize gives the area the app may use, without system decorations. getRealDisplaySize
        // uses getRealSize to include them.
        display.getSize(size);
        return size;
    }

    /**
     * Returns the real size of the display, including system decorations.
     */
    @NonNull
    public static Point getRealDisplaySize(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Translates a rectangle from the source view's coordinates into the destination view's coordinates.
     */
    @NonNull
    public static Rect translateRectToView(@NonNull Rect rect, @NonNull View source, @NonNull View destination) {
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];
        source.getLocationOnScreen(loc1);
        destination.getLocationOnScreen(loc2);
        // Offset between the two views' screen origins. Source at (100,200) and destination at
        // (40,50) give dX=60, dY=150, so rect (0,0,10,10) becomes (60,150,70,160).
        int dX = loc1[0] - loc2[0];
        int dY = loc1[1] - loc2[1];
        return new Rect(
                rect.left + dX,
                rect.top + dY,
                rect.right + dX,
                rect.bottom + dY);
    }

    public static TextUtils.TruncateAt getTruncateAt() {
        TextUtils.TruncateAt truncate = TextUtils.TruncateAt.END;
        String language = Locale.getDefault().getLanguage();
        // getLanguage returns only the language part of the locale, so German variants of any
        // region also get middle truncation.
        if (language != null && language.equals("de")) {
            truncate = TextUtils.TruncateAt.MIDDLE;
        }
        return truncate;
    }

    /**
     * Formats the bytes number into the string with GiB, MiB or KiB.
     * @param bytes the number of bytes
     * @param divisor preferred unit: 1024^3 forces GiB, 1024^2 forces at least MiB
     */
    public static String formatSize(long bytes, double divisor) {
        // Divisor and label come from parallel rules. For 1572864 bytes with divisor 0, the size
        // is above one MiB and below one GiB, so the MiB divisor applies, value is 1.5 and the
        // text is "1.5" plus the MiB label.
        double unitDivisor = getSizeUnitDivisor(bytes, divisor);
        String units = getUnitLabel(bytes, divisor);
        double value = bytes / unitDivisor;
        // A fractional part below 0.1 drops the decimal. 1.05 prints "1" and 2048 bytes prints "2"
        // KiB. String.format uses the default locale's decimal separator.
        String format = (value - (long) value < 0.1) ? "%.0f" : "%.1f";
        return String.format(format, value) + units;
    }

    /**
     * Liveness is checked again inside the posted runnable, because the activity may finish or be
     * destroyed before the UI thread runs it.
     */
    public static void runOnUiIfActive(final Activity activity, final Runnable runnable) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActivityAlive(activity)) {
                        runnable.run();
                    }
                }
            });
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        return (activity != null && !activity.isDestroyed() && !activity.isFinishing());
    }

    public static boolean isPointInsideView(View view, float x, float y) {
        if (view == null) {
            return false;
        }
        view.getLocationOnScreen(locationBuffer);
        int viewX = locationBuffer[0];
        int viewY = locationBuffer[1];
        // x and y must be screen coordinates, since they are compared with getLocationOnScreen.
        // The strict comparisons exclude points exactly on an edge.
        return (x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight()));

    }

    public static boolean isNotEmpty(String source) {
        return source != null && !source.isEmpty();
    }

    private static double getSizeUnitDivisor(long sizeInBytes, double divisor) {
        // GiB applies when the divisor is exactly RT_GIB or the size exceeds one GiB. KiB applies
        // when the size is non-zero, the divisor is not RT_MIB and the size is at most one MiB.
        // Otherwise MiB applies, so 0 bytes shows MiB and exactly 1073741824 bytes shows "1024"
        // MiB.
        if (divisor != RT_GIB && sizeInBytes - RT_GIB <= 0) {
            if (sizeInBytes != 0 && divisor != RT_MIB && sizeInBytes - RT_MIB <= 0) {
                divisor = RT_KIB;
            } else {
                divisor = RT_MIB;
            }
        } else {
            divisor = RT_GIB;
        }
        return divisor;
    }

    private static String getUnitLabel(long sizeInBytes, double divisor) {
        int units;
        Resources resources = ApplicationState.getInstance().getResources();
        // Mirrors the branches of getSizeUnitDivisor. Both must change together, or the number and
        // its unit will disagree.
        if (divisor == RT_GIB || sizeInBytes - RT_GIB > 0) {
            units = ResourceIds2.gibLabel; //GiB
        } else if (sizeInBytes == 0 || divisor == RT_MIB || sizeInBytes - RT_MIB > 0) {
            units = ResourceIds2.mibLabel; //MiB
        } else {
            units = ResourceIds2.kibLabel; //KiB
        }

        return resources.getString(units);
    }

    /* Tries to estimate whether there is a navigation bar on the screen
     * */
    public static boolean hasNavigationBar(Context context) {

        // The context argument is not used. The display comes from the activity held by
        // ApplicationState, which must be set on the first call.
        if (navigationBarCache == null) {
            Display display = ApplicationState.getInstance().getActivity().getWindowManager().getDefaultDisplay();

            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            int realHeight = realMetrics.heightPixels;
            int realWidth = realMetrics.widthPixels;

            DisplayMetrics appMetrics = new DisplayMetrics();
            display.getMetrics(appMetrics);
            int appHeight = appMetrics.heightPixels;
            int appWidth = appMetrics.widthPixels;

            // Any shortfall of app width or height against the real metrics counts as a navigation
            // bar.
            navigationBarCache = ((realWidth - appWidth) > 0) ||
                    ((realHeight - appHeight) > 0);
        }

        return navigationBarCache;
    }

    /* Get the size of the navigation bar as the difference between the real
     * display size and the size available to the application.
     * Returns an empty point if there is no navigation bar.
     * */
    @NonNull
    public static Point getNavigationBarSize(@NonNull Context context) {
        // The side case is tested first. Usable 1080x2160 against real 1080x2280 gives (1080,120),
        // and usable 2100x1080 against real 2280x1080 gives (180,1080).
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * Applies one BIT_CLEAR update on the flags property to the items selected by a query with two
     * predicates.
     */
    public static void purgeMediaFlags() {
        try {
            MediaPropertyQuery query = new MediaPropertyQuery(0);

            MediaPropertyPredicate mediaTypeCondition = new MediaPropertyPredicate(65536, MediaItem.mediaType, 0);
            MediaPropertyPredicate mediaSourceCondition = new MediaPropertyPredicate(
                    247, MediaItem.localFileLocation, 8);
            query.addPredicate(mediaTypeCondition);
            query.addPredicate(mediaSourceCondition);

            List<UpdateOperation> operations = new ArrayList<>(1);
            operations.add(new UpdateOperation(4096, MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_CLEAR));

            MediaLibrary.getInstance().updateItems(query, operations);
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-Application", "Purging of the flags failed", e);
        }
    }
}
