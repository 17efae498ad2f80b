/*
 * Shows the animation preview with a sticker layer, and lets the user add stickers and then drag,
 * pinch-scale and rotate them. Touches on the overlay editor are buffered in pendingEvents until
 * one of two things happens. If a short timer fires first, the overlay under the first finger is
 * selected and the buffer is replayed to the tap/scroll detector. If a second finger lands first,
 * the overlay between the two fingers is picked and the buffer is replayed to the scale and
 * rotation detectors. selectedOverlay, gestureMode and startRotation are shared by onTouch and the
 * detector callbacks. An export request builds an AnimationDrawable, plays it and clears the view
 * model's busy flag.
 */
package com.altarel.IMP.animation.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.altarel.IMP.activity.photocollageeditor.RotationGestureDetector;
import com.altarel.IMP.animation.AnimationBuilder;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlayEditorView;
import com.altarel.IMP.stickeredphotoeditor.StickerOverlay;
import com.altarel.IMP.ui.view.FixedAspectRatioLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.Sticker;
import com.altarel.editor.StickerPickerController;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

import app.media4.TouchListener;
import app.media4.DeviceType;
import app.media4.AnimationEditorViewModel;
import app.media4.RtLog2;
import app.media4.GestureDetectorWrapper;

public class StickersFragment extends Fragment implements View.OnTouchListener {

	private static final long PANEL_ANIMATION_DURATION = 250; // ms

	/**
	 * A second finger arriving within this window makes the gesture multitouch instead of a
	 * single-finger drag.
	 */
	private static final long LONG_PRESS_DELAY = 70; // ms

	private static final int ANIM_STATE_NONE = 0;

	private static final int ANIM_STATE_FADING_IN = 1;

	private static final int ANIM_STATE_FADING_OUT = 2;

	private static final int MODE_NONE = 0;

	private static final int MODE_SINGLE_TOUCH_MOVE = 1;

	/**
	 * Evaluates to 3, which is distinct from MODE_NONE and MODE_SINGLE_TOUCH_MOVE, so the mode
	 * checks in the scale callbacks can tell the modes apart.
	 */
	private static final int MODE_MULTITOUCH_SCALE = 2 | 1;

	private ImageView imageView;

	private View addStickerButton;

	private View panelView;

	/**
	 * Although this starts as FADING_OUT, animationUntil starts at 0, so isInAnimationState stays
	 * false until beginAnimation runs.
	 */
	private int animationState = ANIM_STATE_FADING_OUT;

	/**
	 * Elapsed-realtime deadline, only 10 ms after beginAnimation. Repeated fade calls within that
	 * window are ignored; later calls cancel the running fade and restart it.
	 */
	private long animationUntil = 0;

	private StickeredPhotoOverlayEditorView overlayEditorView;

	private AnimationEditorViewModel viewModel;

	private StickeredPhotoOverlay selectedOverlay;

	private float startRotation;

	/**
	 * While this is null, onTouch buffers events instead of dispatching them.
	 */
	private TouchListener primaryTouchHandler;

	private TouchListener secondaryTouchHandler;

	private GestureDetectorWrapper tapGestureDetector;

	private ScaleGestureDetector scaleGestureDetector;

	private RotationGestureDetector rotationGestureDetector;

	private Handler pressHandler;

	/**
	 * Holds copies made with MotionEvent.obtain, which must be recycled. clearPendingEvents does
	 * this.
	 */
	private List<MotionEvent> pendingEvents;

	private FixedAspectRatioLayout aspectRatioLayout;

	private StickerPickerController stickerPickerController;

	private AnimationDrawable animationDrawable;

	private int gestureMode;

	private boolean isPanelVisible()
	{
		// Requires alpha to be exactly 1, so a panel in the middle of a fade counts as not visible
		// and will be faded in again on touch end.
		return panelView.getVisibility() == View.VISIBLE && panelView.getAlpha() == 1f;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Created here so that onTouch and clearPendingEvents always have a list while the
		// fragment is attached.
		pendingEvents = new ArrayList<>(16);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public static StickersFragment newInstance()
	{
		return new StickersFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(LayoutIds.fragment_stickers, container, false);

		viewModel = new ViewModelProvider(requireActivity()).get(AnimationEditorViewModel.class);
		// Keeps the add button disabled through the busy observer until onGifEncoded clears the
		// flag.
		viewModel.setBusy(true);

		imageView = view.findViewById(ResourceIds.animation_image);

		panelView = view.findViewById(ResourceIds.sticker_panel);

		aspectRatioLayout = view.findViewById(ResourceIds.aspect_ratio_layout);
		aspectRatioLayout.setAspectRatioWidth(viewModel.getSize().getWidth());
		aspectRatioLayout.setAspectRatioHeight(viewModel.getSize().getHeight());

		overlayEditorView = view.findViewById(ResourceIds.overlay_editor);
		overlayEditorView.setLayout(viewModel.getOverlayStore());
		// The fragment receives every touch on the editor view and routes it through the buffering
		// logic in onTouch.
		overlayEditorView.setOnTouchListener(this);

		addStickerButton = view.findViewById(ResourceIds.add_sticker_button);
		addStickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showStickerPicker();
			}
		});

		// The observed value is the busy flag, so the button is enabled only when it is false.
		viewModel.getBusyData().observe(getViewLifecycleOwner(), enabled -> updateAddButtonEnabled(enabled));

		setupGestureDetectors();

		return view;
	}

	private void updateAddButtonEnabled(Boolean isBusy)
	{
		addStickerButton.setEnabled(!isBusy);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (stickerPickerController != null) {
			// Exceptions are swallowed, and the field is nulled so that a later showStickerPicker
			// can open a fresh picker.
			try {
				stickerPickerController.dismiss(ViewController.RESULT_CANCEL);
			} catch (Exception e) {
				// consume
			}
			stickerPickerController = null;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Recycles any buffered events and cancels a press timer that has not fired yet.
		clearPendingEvents();
	}

	private void updateEditorBounds()
	{
		// Bounds come from the image view's position in its parent, which is only valid after
		// layout.
		overlayEditorView.setContentBounds(imageView.getLeft(), imageView.getTop(), imageView.getRight(),
			imageView.getBottom());
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// These observers are added on each start. Each one removes itself after its first value.
		viewModel.preloadPhotos();

		viewModel.getPreviewBitmapData().observe(getViewLifecycleOwner(), bitmap -> showBitmap(bitmap));
		viewModel.getExportDoneData().observe(getViewLifecycleOwner(), requested -> onEncodeRequested(requested));

		// The guard in showStickerPicker prevents a second picker if one is already open.
		showStickerPicker();
	}

	private void showBitmap(final Bitmap bitmap)
	{
		// One-shot: only the first preview bitmap is shown, and later values are ignored.
		viewModel.getPreviewBitmapData().removeObservers(getViewLifecycleOwner());

		aspectRatioLayout.setAspectRatioWidth(viewModel.getSize().getWidth());
		aspectRatioLayout.setAspectRatioHeight(viewModel.getSize().getHeight());

		imageView.setImageBitmap(bitmap);
	}

	private void fadeInPanel(long duration)
	{
		if (isInAnimationState(ANIM_STATE_FADING_IN)) {
			return;
		}

		cancelAnimation();

		if (duration > 0) {
			beginAnimation(ANIM_STATE_FADING_IN);

			// Made visible before the alpha animation starts so the fade can be seen.
			panelView.setVisibility(View.VISIBLE);
			panelView.animate()
				.alpha(1f)
				.setDuration(duration)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						animationState = ANIM_STATE_NONE;
						animationUntil = 0;
					}
				});
		}
		else {
			panelView.setAlpha(1f);
			panelView.setVisibility(View.VISIBLE);
		}
	}

	private void fadeOutPanel(long duration)
	{
		if (isInAnimationState(ANIM_STATE_FADING_OUT)) {
			return;
		}

		cancelAnimation();

		if (duration > 0) {
			beginAnimation(ANIM_STATE_FADING_OUT);

			panelView.animate()
				.alpha(0f)
				.setDuration(duration)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						animationState = ANIM_STATE_NONE;
						// Uses INVISIBLE rather than GONE so the panel keeps its layout space.
						panelView.setVisibility(View.INVISIBLE);
						animationUntil = 0;
					}
				});
		}
		else {
			panelView.setVisibility(View.INVISIBLE);
			panelView.setAlpha(0f);
		}
	}

	private void beginAnimation(int animationState)
	{
		this.animationState = animationState;
		this.animationUntil = SystemClock.elapsedRealtime() + 10;
	}

	private void cancelAnimation()
	{
		panelView.animate().cancel();
		animationState = ANIM_STATE_NONE;
		animationUntil = 0;
	}

	private boolean isInAnimationState(int animationState)
	{
		// True only when the same fade was begun less than 10 ms ago.
		return (this.animationState == animationState && SystemClock.elapsedRealtime() < animationUntil);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		final int actionMasked = event.getActionMasked();

		// Start

		switch (actionMasked) {
			case MotionEvent.ACTION_DOWN:
				// A new gesture clears the mode, the handlers and any leftover buffer, then starts
				// the delayed press.
				gestureMode = MODE_NONE;
				primaryTouchHandler = null;
				secondaryTouchHandler = null;
				clearPendingEvents();
				schedulePress(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only switches to multitouch if the press timer has not already chosen the
				// single-touch handler. This pointer-down event is not yet buffered, so it reaches
				// the new handlers in the dispatch step below.
				if (primaryTouchHandler == null) {
					pickOverlaysForGesture(v, event);
					replayPendingEvents(true);
				}
				break;
		}

		// Handle

		if (primaryTouchHandler != null) {
			primaryTouchHandler.onTouchEvent(event);
			if (secondaryTouchHandler != null) {
				secondaryTouchHandler.onTouchEvent(event);
			}
		}
		else {
			// A copy is kept because the framework may reuse the original event after dispatch.
			pendingEvents.add(MotionEvent.obtain(event));
		}

		// End

		if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
			// A finger lifted before the timer fires is replayed through the tap detector with no
			// overlay chosen by the timer; replay also cancels that timer.
			if (primaryTouchHandler == null) {
				replayPendingEvents(false);
			}
			else {
				clearPendingEvents();
			}

			// A drag that ends with the sticker outside the image removes it. This applies only on
			// ACTION_UP, not on cancel, and only after a single-finger move.
			if (selectedOverlay != null && gestureMode == MODE_SINGLE_TOUCH_MOVE && actionMasked == MotionEvent.ACTION_UP) {
				final int w = imageView.getWidth();
				final int h = imageView.getHeight();
				if (overlayEditorView.isOverlayOutOfBounds(selectedOverlay, w, h)) {
					viewModel.getOverlayStore().removeOverlay(selectedOverlay);
					overlayEditorView.onOverlaysChanged(selectedOverlay);
				}
			}

			// Restores the panel and clears the selection so the next gesture starts fresh.
			panelView.animate().cancel();
			if (!isPanelVisible()) {
				fadeInPanel(PANEL_ANIMATION_DURATION);
			}
			selectedOverlay = null;
		}
		// Consuming every event keeps the rest of the gesture stream coming to this listener.
		return true;
	}

	private void clearPendingEvents()
	{
		if (pressHandler != null) {
			pressHandler.removeCallbacksAndMessages(null);
			pressHandler = null;
		}
		if (pendingEvents != null) {
			for (MotionEvent e : pendingEvents) {
				e.recycle();
			}
			pendingEvents.clear();
		}
	}

	private void replayPendingEvents(final boolean multitouch)
	{
		gestureMode = MODE_NONE;
		if (multitouch) {
			// The method reference adapts the scale detector to TouchListener; the rotation
			// detector is assigned directly as a TouchListener.
			primaryTouchHandler = scaleGestureDetector::onTouchEvent;
			secondaryTouchHandler = rotationGestureDetector;
		}
		else {
			primaryTouchHandler = tapGestureDetector;
			secondaryTouchHandler = null;
		}
		for (MotionEvent e : pendingEvents) {
			final int actionMasked = e.getActionMasked();
			primaryTouchHandler.onTouchEvent(e);
			if (secondaryTouchHandler != null) {
				secondaryTouchHandler.onTouchEvent(e);
			}
		}
		// Recycles the replayed copies and cancels the press timer. Later events are dispatched
		// live in onTouch.
		clearPendingEvents();
	}

	/**
	 * Creates the tap/drag, scale and rotation gesture detectors.
	 */
	private void setupGestureDetectors()
	{
		tapGestureDetector = new GestureDetectorWrapper(requireContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// Dragging only acts when the press timer selected an overlay. Setting the mode
				// lets touch-up check whether the sticker left the image.
				if (selectedOverlay != null) {
					gestureMode = MODE_SINGLE_TOUCH_MOVE;
					if (isPanelVisible()) {
						fadeOutPanel(PANEL_ANIMATION_DURATION);
					}
					// Refreshes only when bringToFront reports a change in stacking order.
					if (viewModel.getOverlayStore().bringToFront(selectedOverlay)) {
						overlayEditorView.refreshOverlays();
					}
					// GestureDetector reports distances as previous minus current position, and
					// they are passed through unchanged.
					overlayEditorView.moveOverlay(selectedOverlay, distanceX, distanceY);
					return true;
				}
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (selectedOverlay != null) {
					if (viewModel.getOverlayStore().bringToFront(selectedOverlay)) {
						overlayEditorView.refreshOverlays();
					}
				}
				return true;
			}
		});

		scaleGestureDetector = new ScaleGestureDetector(requireContext(), new ScaleGestureDetector.OnScaleGestureListener()
		{
			@Override
			public boolean onScale(final ScaleGestureDetector detector)
			{
				if (gestureMode == MODE_MULTITOUCH_SCALE && selectedOverlay != null) {
					float factor = detector.getScaleFactor();
					// Pushes the factor slightly further from 1. For example, 1.02 becomes about
					// 1.020816, 0.98 becomes about 0.979217, and exactly 1 becomes 1.0008.
					if (factor < 1) {
						factor /= 1.0008f;
					}
					else {
						factor *= 1.0008f;
					}
					if (isPanelVisible()) {
						fadeOutPanel(PANEL_ANIMATION_DURATION);
					}
					overlayEditorView.scaleOverlay(selectedOverlay, factor);
					return true;
				}
				// Returning false makes ScaleGestureDetector keep measuring from the last accepted
				// span.
				return false;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				// Scaling can only begin from MODE_NONE, which replayPendingEvents sets before
				// dispatching.
				if (gestureMode == MODE_NONE) {
					gestureMode = MODE_MULTITOUCH_SCALE;
					return true;
				}
				return false;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				if (gestureMode == MODE_MULTITOUCH_SCALE) {
					gestureMode = MODE_NONE;
				}
			}
		});
		// Disables double-tap-and-drag scaling so that a single finger only drags.
		scaleGestureDetector.setQuickScaleEnabled(false);

		rotationGestureDetector = new RotationGestureDetector(new RotationGestureDetector.OnRotationListener()
		{
			@Override
			public void onRotation(RotationGestureDetector detector)
			{
				if (selectedOverlay != null) {
					if (isPanelVisible()) {
						fadeOutPanel(PANEL_ANIMATION_DURATION);
					}
					// Passes the detector angle minus the overlay's rotation captured at
					// selection.
					overlayEditorView.rotateOverlay(selectedOverlay, -startRotation + detector.getAngle());
				}
			}
		});
	}

	/**
	 * After a short delay, selects the overlay under the down event and replays the pending events as a single touch
	 * gesture.
	 *
	 * @param event The down motion event.
	 */
	private void schedulePress(@NonNull final MotionEvent event)
	{
		pendingEvents.clear();

		// Raw screen coordinates are copied now because the event may be reused before the timer
		// fires.
		final int rawX = (int) event.getRawX();
		final int rawY = (int) event.getRawY();
		// Stored so that clearPendingEvents can cancel the delayed press.
		pressHandler = new Handler();
		pressHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				selectOverlayAt(rawX, rawY);
				replayPendingEvents(false);
			}
		}, LONG_PRESS_DELAY);
	}

	/**
	 * Selects an overlay given the point in screen coordinates.
	 */
	private boolean selectOverlayAt(final int x, final int y)
	{
		selectedOverlay = overlayEditorView.getOverlayAt(x, y);
		// Captured so that rotation callbacks can offset the detector angle by the overlay's
		// starting rotation.
		startRotation = (selectedOverlay != null) ? selectedOverlay.getRotation() : 0f;

		return selectedOverlay != null;
	}

	private void pickOverlaysForGesture(View view, MotionEvent motionEvent)
	{
		/*
		 * Compute start (0,0) in screen coordinates and use offset to compute points in the overlays' coordinate system.
		 */
		int[] offset = {0, 0};
		// Converts view-local pointer positions to screen coordinates. For example, a view at (0,
		// 200) with a pointer at (50, 30) gives (50, 230).
		view.getLocationOnScreen(offset);

		final int x1 = (int) motionEvent.getX(0) + offset[0];
		final int y1 = (int) motionEvent.getY(0) + offset[1];
		final int x2 = (int) motionEvent.getX(1) + offset[0];
		final int y2 = (int) motionEvent.getY(1) + offset[1];

		// The overlay is looked up in the rectangle spanned by the first two pointers.
		selectedOverlay = overlayEditorView.findOverlayInRect(x1, y1, x2, y2);
		startRotation = (selectedOverlay != null) ? selectedOverlay.getRotation() : 0f;
	}

	private void showStickerPicker()
	{
		// Only one picker can be open at a time.
		if (stickerPickerController != null) {
			return;
		}

		stickerPickerController = new StickerPickerController();

		stickerPickerController.showModal(new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController controller, int result)
			{
				// Only RESULT_OK adds a sticker.
				if (result == ViewController.RESULT_OK) {
					if (stickerPickerController != null) {
						Sticker sticker = stickerPickerController.getSelectedSticker();
						StickeredPhotoOverlay overlay = new StickerOverlay(sticker);
						// New stickers start smaller on tablets and are placed with x and y set to
						// 0.5.
						if (DeviceType.getInstance().isTablet()) {
							overlay.setScaleX(0.16f);
							overlay.setScaleY(0.16f);
						}
						else {
							overlay.setScaleX(0.25f);
							overlay.setScaleY(0.25f);
						}
						overlay.setX(0.5f);
						overlay.setY(0.5f);
						viewModel.getOverlayStore().addOverlay(overlay);
						overlayEditorView.reloadOverlays();
					}
				}
				// Cleared on every result, including cancel, so the picker can be opened again.
				stickerPickerController = null;
			}
		});
	}

	private void onEncodeRequested(Boolean requested)
	{
		// One-shot observer; the delivered value is not used.
		viewModel.getExportDoneData().removeObservers(getViewLifecycleOwner());

		startGifEncoding();

		// Posted so the bounds are read after the image view has been laid out with the new
		// content.
		imageView.post(() -> updateEditorBounds());
	}

	private void startGifEncoding()
	{
		long started = SystemClock.elapsedRealtime();

		// Stops any previous animation before building a new one.
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}

		AnimationBuilder.buildAnimation(viewModel.getExportUris(), viewModel.getFrameCount(), viewModel.getFrameSource(), this, animation -> onGifEncoded(started, animation));
	}

	/**
	 * Returns Unit.INSTANCE because the builder's callback is a Kotlin function type. Clearing
	 * busy here re-enables the add button.
	 */
	private Unit onGifEncoded(long started, AnimationDrawable animation)
	{
		animationDrawable = animation;
		imageView.setImageDrawable(animationDrawable);
		animationDrawable.start();
		viewModel.setBusy(false);

		long elapsed = SystemClock.elapsedRealtime() - started;
		RtLog2.debug("AnimationEditor", "Encoding GIF finished in " + elapsed + "ms");

		return Unit.INSTANCE;
	}
}
