package app.media4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.altarel.util.IMPUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

public final class Toaster {

	/**
	 * Generates and returns a short Toast with the given text. Note that the toast won't be displayed
	 * unless show() is called on it.
	 *
	 * @param context application context
	 * @param resId resId of string resource
	 */
	public static Toast makeToast(@NonNull final Context context, final int resId)
	{
		return buildToast(context, null, resId);
	}

	/**
	 * Generates and returns a short Toast with the given text. Note that the toast won't be displayed
	 * unless show() is called on it.
	 *
	 * @param context application context
	 * @param text string to be displayed
	 */
	public static Toast makeToast(@NonNull final Context context, @NonNull final String text)
	{
		return buildToast(context, text, 0);
	}

	@SuppressLint("InflateParams")
	private static Toast buildToast(@NonNull final Context context, final String text, final int resId)
	{
		final View view = LayoutInflater.from(context).inflate(LayoutIds.toast_view, null);

		final TextView textView = (TextView)view.findViewById(ResourceIds.toast_text);

		// Text takes precedence over resId. resId 0 means no resource, leaving the layout's text
		// unchanged.
		if (IMPUtil.isNotEmpty(text))
		{
			textView.setText(text);
		}
		else if (resId != 0)
		{
			textView.setText(resId);
		}

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);

		return toast;
	}

	/**
	 * Shows the toast for the given string resource right away, without the repeat check of
	 * showOnce.
	 */
	public static void show(@NonNull final Context context, final int resId)
	{
		makeToast(context, resId).show();
	}

	/**
	 * Shows a toast with the given text right away, without the repeat check of showOnce.
	 */
	public static void showText(@NonNull final Context context, @NonNull final String text)
	{
		makeToast(context, text).show();
	}

	/**
	 * Keys are boxed resource ids or strings. An Integer never equals a String, so an id and a
	 * text never share an entry.
	 */
	private static Map<Object, Long> recentToasts;

	/**
	 * Records the time at which the given toast was shown
	 * @param obj resource id or text of the toast
	 */
	private static void recordShown(Object obj)
	{
		if (recentToasts == null)
			recentToasts = new HashMap<Object, Long>();

		recentToasts.put(obj, System.currentTimeMillis());

	}

	/**
	 * Show the toast at most once in a 4 second time frame
	 * @param context application context
	 * @param resId resId of string resource
	 */
	public static void showOnce(@NonNull final Context context, final int resId)
	{
		if (wasRecentlyShown(resId))
			return;

		makeToast(context, resId).show();

		// Recorded after show(), so the 4 second window starts when the toast is shown.
		recordShown(resId);
	}

	/**
	 * Show the toast once in a 4 second time frame
	 * @param context application context
	 * @param text string to be displayed
	 */
	public static void showOnce(@NonNull final Context context, @NonNull final String text)
	{
		if (wasRecentlyShown(text))
			return;

		makeToast(context, text).show();

		recordShown(text);
	}

	/**
	 * Determine if we've recently shown the given toast, dropping entries older than 4 seconds
	 * @param obj resource id or text of the toast
	 * @return true if we've displayed that toast within the last 4 seconds
	 */
	private static boolean wasRecentlyShown(Object obj)
	{
		if (recentToasts != null)
		{
			long now = System.currentTimeMillis();
			Iterator<Object> it = recentToasts.keySet().iterator();
			while (it.hasNext())
			{
				Object o = it.next();
				long timeShown = recentToasts.get(o);
				if ((timeShown + 4000) < now)
				{
					it.remove();
				}
			}
			return recentToasts.containsKey(obj);
		}

		return false;
	}


}
