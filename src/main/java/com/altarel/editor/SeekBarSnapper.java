package com.altarel.editor;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.altarel.IMP.ui.application.ApplicationState;

import app.media4.FloatRange;
import app.media4.RtLog2;

/**
 * Snaps the thumb to the middle of the mapper range once a drag crosses the middle and stays
 * within 10% of the seek bar span. For example, with progress 0..100 the zone is progress 41..59.
 */
public class SeekBarSnapper
{
	private final SeekBar seekBar;
	private final FloatRange mapper;

	private float currentValue;
	private boolean snapped;
	private boolean nearTick;
	private boolean hapticPlayed;
	private SnapListener listener;

	// Snap threshold as fraction of seek bar range.
	private static final float SNAP_THRESHOLD_PCT = 0.1f;

	// Snap threshold in absolute values.
	private final float snapThreshold;

	// Range of the seek bar in absolute values.
	private final FloatRange seekBarRange;

	public interface SnapListener
	{
		void onSnapChanged(float value, boolean fromUser, boolean snapped);
		void onTrackingStarted();
		void onTrackingStopped();
	}

	/**
	 * Creates a {@link SeekBarSnapper} to provide snapping to the middle of the range of the mapper.
	 * After snapping the thumb will jump to the tick.
	 *
	 * @param seekBar - {@link SeekBar}
	 * @param mapper {@link FloatRange} for mapping
	 */
	public SeekBarSnapper(@NonNull SeekBar seekBar, @NonNull FloatRange mapper)
	{
		this.seekBar = seekBar;
		this.mapper = mapper;
		seekBarRange = createSeekBarRange(seekBar);
		// The threshold is in seek bar units. For example, min 0 and max 200 gives 20.
		snapThreshold = SNAP_THRESHOLD_PCT * (seekBarRange.end - seekBarRange.start);
		currentValue = seekBarRange.mapTo(seekBar.getProgress(), mapper);
	}

	private FloatRange createSeekBarRange(@NonNull SeekBar seekBar) {
		int start = 0;
		// SeekBar.getMin exists only from API 26. Below that the minimum is taken as 0.
		if (Build.VERSION.SDK_INT >= 26) {
			start = seekBar.getMin();
		}
		return new FloatRange(start, seekBar.getMax());
	}

	private void vibrate()
	{
		try
		{
			Context context = ApplicationState.getInstance().getApplicationContext();
			if (context != null)
			{
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// A 25 ms one-shot vibration. Failures such as a missing VIBRATE permission
					// are logged and otherwise ignored.
					vibrator.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
				}
				else
				{
					vibrator.vibrate(25);
				}
			}
		}
		catch (Exception ex)
		{
			RtLog2.errorWithCause("RT-UiUtils", "Haptic feedback error - cannot vibrate", ex);
		}
	}

	private boolean isNearTick(float value)
	{
		// The value is mapped back into seek bar units so that it can be compared with the
		// threshold.
		return Math.abs(mapper.mapTo(value, seekBarRange) - seekBarRange.getMid()) < snapThreshold;
	}

	private boolean crossedTick(float prevPos, float newPos)
	{
		// The tick counts as crossed when prevPos and newPos fall on different signs relative to
		// mapper.center. A previous position exactly at mapper.getMid() never counts as crossed.
		return prevPos != mapper.getMid() && (Math.signum(prevPos - mapper.mid) != Math.signum(newPos - mapper.mid));
	}

	public void setListener(SnapListener listener)
	{
		// A null listener detaches the seek bar callback. The previous listener field is left as
		// it was.
		if (listener == null)
		{
			seekBar.setOnSeekBarChangeListener(null);
			return;
		}

		this.listener = listener;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				final float prevPos = currentValue;
				currentValue = seekBarRange.mapTo(progress, mapper);

				if (fromUser)
				{
					if (!isNearTick(currentValue))
					{
						nearTick = false;
						hapticPlayed = false;
					}
					// If tracking started inside the zone, nearTick blocks snapping until the
					// thumb leaves the zone. Once snapped, the thumb stays snapped while it
					// remains in the zone.
					snapped = !nearTick && isNearTick(currentValue) && (snapped || crossedTick(prevPos, currentValue));

					if (snapped)
					{
						// Snap to the tick.
						currentValue = mapper.getMid();
						// The cast truncates the mapped progress to an int.
						seekBar.setProgress((int) mapper.mapTo(currentValue, seekBarRange));

						if (!hapticPlayed)
						{
							vibrate();
							hapticPlayed = true;
						}
					}
				}

				// The listener is notified only when the mapped value actually changed.
				if (currentValue != prevPos)
				{
					SeekBarSnapper.this.listener.onSnapChanged(currentValue, fromUser, snapped);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				snapped = false;
				nearTick = isNearTick(currentValue);
				hapticPlayed = nearTick; // Do not vibrate when tracking starts near the tick.
				SeekBarSnapper.this.listener.onTrackingStarted();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				SeekBarSnapper.this.listener.onTrackingStopped();
			}
		});
	}

	public void setValue(float value)
	{
		// Setting progress programmatically arrives with fromUser false, so this never snaps or
		// vibrates. A value other than the current one is not snapped; the current one, set back
		// by a listener during a drag, keeps the snap.
		if (value != currentValue)
		{
			snapped = false;
		}
		seekBar.setProgress((int) mapper.mapTo(value, seekBarRange));
	}
}
