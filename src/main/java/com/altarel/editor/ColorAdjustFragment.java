/*
 * Lets the user tune exposure, contrast, a strength value and a colour filter on an editor image,
 * previews the result live and returns the adjusted full-size bitmap to the editor. The image
 * arrives through notifyImageReady or a posted global-layout callback. onImageLoaded then keeps
 * the full bitmap and builds a 70% scaled copy for previews. Each control change stores a value
 * and calls scheduleRender, which runs a single render on a one-thread executor and posts the
 * bitmap back through a reused AdjustPreviewTask. Saving repeats the same pipeline on the
 * full-size bitmap on its own thread, also applying the auto-enhance curve when it is on.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.eventtracker.PhotoEditorBroadcastEvent;
import com.altarel.IMP.photoeditor.filters.BlurFilter;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils.ColorFilterOption;
import com.altarel.IMP.photoeditor.filters.FilterAdapter;
import com.altarel.IMP.photoeditor.filters.FilterSelectionListener;
import com.altarel.IMP.photoeditor.filters.MaskBlendFilter;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import resources.R;

import app.media4.BitmapPixels;
import app.media4.BitmapScaler;
import app.media4.ColorFilter2;
import app.media4.FloatRange;
import app.media4.PixelFilterFactory;
import app.media4.ScaleOptions;

import photo.editor.plugin.PhotoEditorCallback;

public class ColorAdjustFragment extends EditorViewFragmentBase
        implements ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener, FilterSelectionListener {

	// seekbars
	private SeekBarSnapper m_exposureControl;
	/**
	 * Plain SeekBar with this fragment as its change listener; its progress is converted to and
	 * from m_strength through the 0..100 m_progress range.
	 */
	private SeekBar m_strengthControl;
	private SeekBarSnapper m_contrastControl;

	// filters
	private FilterAdapter m_filterAdapter;
	
	private RecyclerView m_filtersRV;

	/**
	 * Full-size source image; the save thread recycles it and sets it to null once the adjusted
	 * copy has been built.
	 */
	private Bitmap m_orgBitmap;
	private View m_loadingView;
	private FadingProgressBar m_progressBar;
	/**
	 * Set by onGlobalLayout and cleared in onPause; onImageLoaded does nothing but store the
	 * bitmap until it is true, because the scaled size depends on the laid-out ImageView.
	 */
	private boolean m_imageLoaded;
	/**
	 * The midpoint of each range (getMid or mid) is the neutral value that sliders start at and
	 * return to on auto-enhance toggles; strength starts at its start value instead.
	 */
	private final FloatRange m_exposure = new FloatRange(0.6f, 1.5f, 1f);
	private final FloatRange m_strength = new FloatRange(0f, 1f);
	private final FloatRange m_contrast = new FloatRange(0.5f, 2f, 1f);

	/**
	 * Progress scale of the strength SeekBar, used as the other side of every strength conversion.
	 */
	private final FloatRange m_progress = new FloatRange(0f, 100f);
	private final FloatRange m_valueRange = new FloatRange(-100f, 100f);


	private Button m_autoEnhanceBtn;
	/**
	 * Null while auto-enhance is off; when on, index 0 holds the ColorFilter2 curve and index 1
	 * the ScaleOptions, and only index 0 is read when saving.
	 */
	private List<Object> m_autoEnhance;
	/**
	 * Input of every preview render: either m_orgScaledBitmap itself or its auto-enhanced copy, so
	 * previews never re-apply the curve.
	 */
	private Bitmap m_imageBitmap;
	/**
	 * Unadjusted scaled copy, shown while the image is pressed for a before/after comparison.
	 */
	private Bitmap m_orgScaledBitmap;
	private Bitmap m_previewBitmap;
	/**
	 * Read by the render thread when a render starts, so a change made mid-render only appears in
	 * the next render.
	 */
	private float m_exposureValue;
	private float m_contrastValue;
	private float m_strengthValue;
	private ImageView m_imageView;
	private View m_touchView;
	private ExecutorService m_renderExecutor;
	/**
	 * Handle of the latest submitted render, kept so the next scheduleRender or onDetach can
	 * cancel it.
	 */
	private Future<?> m_pendingRender;
	private Runnable m_renderRunnable;
	/**
	 * One shared instance posted after every render; its bitmap is overwritten by each render, so
	 * a posted run shows the most recently set bitmap.
	 */
	private AdjustPreviewTask m_previewTask;
    private ColorFilterOption m_colorFilter = ColorFilterOption.NONE;
    public PhotoEditorBroadcastEvent.AdjustCounts m_eventtracker = new PhotoEditorBroadcastEvent.AdjustCounts();

	/**
	 * setProgress reports back to onProgressChanged with fromUser false, which only stores the
	 * value, so syncing the slider never starts a render by itself.
	 */
	private void syncStrengthSeekBar(float value) {
		int sliderProgress = (int) m_strength.mapTo(value, m_progress);
		m_strengthControl.setProgress(sliderProgress);
	}

	/**
	 * Cancelling with interrupt asks a running render to stop; the single-thread executor still
	 * runs renders one after another, and the runnable checks the interrupt once, after the colour
	 * adjustment.
	 */
	private void scheduleRender() {
		if (m_pendingRender != null) {
			m_pendingRender.cancel(true);
		}
		m_pendingRender = m_renderExecutor.submit(m_renderRunnable);
	}

	private void setLoading(boolean show) {
		m_loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			m_progressBar.show();
		} else {
			m_progressBar.hide();
		}
	}

	/**
	 * Scales the blur radius with the longer side of the image, clamped to 3..25; a null bitmap
	 * gives 10.
	 */
	private int computeBlurRadius(Bitmap bmp) {
		int radius = 10;
		if (bmp != null) {
			int maxLength = Math.max(bmp.getWidth(), bmp.getHeight());
			float baseRadius = 3f;
			float baseWidth = 500;
			// maxLength is divided by a float, so 1000 px gives 1000/500*3 = 6, 5000 px gives 30
			// which is cut to 25, and 200 px gives round(1.2) = 1 which is raised to 3.
			radius = Math.round((maxLength / baseWidth) * baseRadius);
			radius = Math.min(radius, 25); // do not blur more than 25
			radius = Math.max(3, radius); // less than 3 is not useful
		}
		return radius;
	}

	/**
	 * Called both when the editor reports the image and after layout, in either order; the first
	 * call only stores the bitmap, and the call that finds layout done also does the scaling and
	 * first render.
	 */
	private void onImageLoaded(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		m_orgBitmap = bitmap;

		// Delay the scheduled job until the layout is done
		if (!m_imageLoaded) {
			return;
		}

		// Layout of view is done, do not call this again
		m_imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

		// Target size is 70% of the laid-out view, e.g. a 1000x800 view gives a 700x560 fit box.
		int dstWidth = (int) (0.7f * m_imageView.getWidth());
		int dstHeight = (int) (0.7f * m_imageView.getHeight());

		//create a scaled bitmap from the original to use for preview
		//filtering done in a worker thread to avoid anr
		m_orgScaledBitmap = BitmapScaler.scaleFit(m_orgBitmap, dstWidth, dstHeight);
		// The preview source starts as the plain scaled copy.
		m_imageBitmap = m_orgScaledBitmap;

		//set the imageview
        m_imageView.setImageBitmap(m_orgScaledBitmap);

		// stop loader
		setLoading(false);

		//display the first preview..
		scheduleRender();
    }

	/**
	 * Static so it holds the fragment only through m_owner, which release clears on detach; a run
	 * posted after that then does nothing.
	 */
	private static class AdjustPreviewTask implements Runnable {
		private ColorAdjustFragment m_owner;
		private Bitmap m_bitmap;

		public AdjustPreviewTask(ColorAdjustFragment owner) {
			m_owner = owner;
		}

		public void release() {
			m_owner = null;
			m_bitmap = null;
		}

		public void setBitmap(Bitmap bmp) {
			m_bitmap = bmp;
		}

		@Override
		public void run() {
            // Both checks are needed: release may have run, or no render has set a bitmap yet.
            if(m_owner != null && m_bitmap != null) {
				m_owner.showPreview(m_bitmap);
                }
            }
    }
    
	/**
	 * Runs on the UI thread via postOnUI; skips the update once detached or before the ImageView
	 * exists.
	 */
	private void showPreview(Bitmap bmp) {
        // don't update if detached or not ready
        if (isDetached() || m_imageView == null || bmp == null) {
            return;
        }
		m_imageView.setImageBitmap(bmp);
	}

	/**
	 * The three slider rows share one layout, so each SeekBar and label is found inside its own
	 * row view.
	 */
	private void setupSliders(View root) {
		View expView = root.findViewById(R.id.brightnessView);
		View strengthView = root.findViewById(R.id.strengthView);
		View contrastView = root.findViewById(R.id.contrastView);

		SeekBar seekBar = (SeekBar) expView.findViewById(R.id.slider);
		m_exposureControl = new SeekBarSnapper(seekBar, m_exposure);
		m_exposureControl.setListener(new SeekBarSnapper.SnapListener() {
			@Override
			public void onTrackingStarted() {
					setLoading(true);
					}

			@Override
			public void onTrackingStopped() {
					setLoading(false);
					}

			@Override
			public void onSnapChanged(float value, boolean snapped,
					boolean userChanged) {
					// A snapped value is applied and rendered; other positions are only stored and
					// shown on the slider, and take effect in the next render.
					if (snapped) {
                    //log this for statistics 
                    m_eventtracker.incrementAdjustContrastCount();
					m_exposureControl.setValue(value);
					setExposure(value);
				} else {
					m_exposureValue = value;
					m_exposureControl.setValue(value); // make sure seekbar updates
				}
			}
		});

		// strength is accessed directly
		seekBar = (SeekBar) strengthView.findViewById(R.id.slider);
		// Strength has no snapping; onProgressChanged below handles it.
		m_strengthControl = seekBar;
        m_strengthControl.setOnSeekBarChangeListener(this);

		// contrast
		seekBar = (SeekBar) contrastView.findViewById(R.id.slider);
		m_contrastControl = new SeekBarSnapper(seekBar, m_contrast);
		m_contrastControl.setListener(new SeekBarSnapper.SnapListener() {

			@Override
			public void onTrackingStarted() {
				setLoading(true);
			}

			@Override
			public void onTrackingStopped() {
				setLoading(false);
			}

			@Override
			public void onSnapChanged(float value, boolean snapped, boolean userChanged) {
				if (snapped) {
				    //log this for statistics 
                    m_eventtracker.incrementAdjustGammaCount();
					m_contrastControl.setValue(value);
					setContrast(value);
				} else {
					m_contrastValue = value;
					m_contrastControl.setValue(value); // make sure seekbar updates
				}
			}
		});

		TextView label = (TextView) expView.findViewById(R.id.slider_label);
		label.setText(R.string.filter_adjust_exposure);

		label = (TextView) strengthView.findViewById(R.id.slider_label);
		label.setText(R.string.filter_sharpen);

		label = (TextView) contrastView.findViewById(R.id.slider_label);
		label.setText(R.string.filter_adjust_contrast);

		// Initial values match the neutral points that toggleAutoEnhance resets to.
		m_exposureValue = m_exposure.getMid();
		m_exposureControl.setValue(m_exposureValue);
		m_strengthValue = m_strength.start;
		syncStrengthSeekBar(m_strengthValue);
		m_contrastValue = m_contrast.getMid();
		m_contrastControl.setValue(m_contrast.getMid());
	}

	/**
	 * Horizontal list of colour filter options; a selection calls onColorFilterSelected on this
	 * fragment.
	 */
	private void setupFilterList(View root) {
	    m_filtersRV = (RecyclerView) root.findViewById(R.id.filters);
		LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false);
		m_filtersRV.setLayoutManager(layoutManager);
		m_filterAdapter = new FilterAdapter();
		m_filterAdapter.setListener(this);
		m_filtersRV.setAdapter(m_filterAdapter);
    }
    
	/**
	 * Builds the view and wires the header buttons, touch comparison, sliders and filter list,
	 * then creates the render executor and runnable; nothing is rendered until onImageLoaded has a
	 * scaled bitmap.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.adjust_fragment, container, false);
		root.setClickable(true); // don't lose clicks
		// setup progress indicator
		m_loadingView = root.findViewById(R.id.loading);
		m_progressBar = (FadingProgressBar) root.findViewById(R.id.progress);

		TextView tv = (TextView) root.findViewById(R.id.title);
		tv.setText(R.string.color_adjust);

		root.findViewById(R.id.header_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editor.onEditResultCancel();
			}
		});

        updateControlVisibility(root);
        
		final View saveButton = root.findViewById(R.id.header_done);
		m_autoEnhanceBtn = (Button) root.findViewById(R.id.enhance);
		m_autoEnhanceBtn.setVisibility(View.VISIBLE);
		m_autoEnhanceBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_auto, 0, 0, 0);
		m_autoEnhanceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAutoEnhance();
				}
		});

		// Saving builds the full-size result on a new thread and hands the bitmap or exception to
		// the editor on the UI thread.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setLoading(true);
				// Disabled so the save cannot start twice, since the first run recycles
				// m_orgBitmap.
				v.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap result = null;
						Exception error = null;
						try {
							// Works on the full-size bitmap, so the auto-enhance curve is applied
							// here from m_autoEnhance rather than taken from the preview copy.
							BitmapPixels bp = new BitmapPixels(m_orgBitmap);
                            applyAdjustments(bp);
							result = bp.toBitmap();
							// blur the adjusted image
							int blurRadius = computeBlurRadius(result);
							// The radius comes from the full-size result, so it is usually larger
							// than the one used for the preview.
							BlurFilter filter = new BlurFilter(blurRadius);
							Bitmap blurResult = filter.applyFilter(result, getContext());
							// The original is no longer needed once the adjusted pixels and
							// blurred copy exist.
							m_orgBitmap.recycle();
							m_orgBitmap = null;

							// blend the adjusted image with its blurred copy
							MaskBlendFilter maskBlendFilter = new MaskBlendFilter(blurResult,
									m_strengthValue);
							MaskBlendFilter msFilter = maskBlendFilter;
                            Bitmap fResult = msFilter.applyFilter(result, getContext());
                            result.recycle();
							blurResult.recycle();
							// Intermediate bitmaps are recycled and only the blended bitmap is
							// returned; on any exception result stays null or an earlier bitmap
							// and error carries the cause.
							result = fResult;
						} catch (Exception e) {
							error = e;
						}

						// return result
						if (editor != null) {
                            // Usage counters and the chosen colour filter are reported before the
                            // result is delivered.
                            m_eventtracker.setAdjustSelectedColorFilter(m_colorFilter);
                            editor.getBroadcastEvent().addAdjustCounts(m_eventtracker);
							final Bitmap finalResult = result;
							final Exception finalError = error;
							// onEditResult must run on the UI thread, so it is posted from this
							// worker thread.
							editor.postOnUI(new Runnable() {
								@Override
								public void run() {
									editor.onEditResult(finalResult, finalError);
								}
							});
						}
					}
                }).start();
            }
        });
        
		m_imageView = (ImageView) root.findViewById(R.id.photoview);
		m_touchView = root.findViewById(R.id.touchView);
		// Press-and-hold comparison: the original shows while touched and a fresh render replaces
		// it on release.
		m_imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Consuming ACTION_DOWN is needed to receive the later up or cancel events.
				case MotionEvent.ACTION_DOWN: {
					m_imageView.setImageBitmap(m_orgScaledBitmap);
					m_touchView.setVisibility(View.VISIBLE);
					return true;
				}
				// A new render is scheduled because the adjusted preview was replaced by the
				// original on press.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL: {
					m_touchView.setVisibility(View.GONE);
					scheduleRender();
					return true;
				}
				}
				return false;
			}
		});


		setupSliders(root);
        setupFilterList(root);
        
		// We are busy loading..
		setLoading(true);

		//render the image in a worker thread
		if (m_renderExecutor != null) {
			// onCreateView can run again for a new view, so any earlier executor is shut down
			// before a new one replaces it.
			m_renderExecutor.shutdown();
		}
		// One thread means renders never overlap and always read the preview fields in submission
		// order.
		m_renderExecutor = Executors.newSingleThreadExecutor();
		m_previewTask = new AdjustPreviewTask(this);
		// Preview pipeline: colour adjust the preview source, blur a copy, blend the two by
		// strength, then post the result to the UI thread.
		m_renderRunnable = new Runnable() {
			@Override
			public void run() {
				Thread thread = Thread.currentThread();
				BitmapPixels bp = new BitmapPixels(m_imageBitmap);
				PhotoUtils pu = new PhotoUtils(m_imageBitmap);
				// adjustColors works on the pixel array held by bp, so toBitmap below picks up the
				// changes.
				pu.adjustColors(bp.getPixels(), m_exposureValue, 0, m_contrastValue, m_colorFilter);

				// Stops here if scheduleRender cancelled this run, skipping the blur and blend.
				if (thread.isInterrupted()) {
					return;
				}

				Bitmap image = bp.toBitmap();
				// blur the adjusted image
				int blurRadius = computeBlurRadius(image);
				BlurFilter filter = new BlurFilter(blurRadius);
				Bitmap blurResult = filter.applyFilter(image, getContext());

				// blend the adjusted image with its blurred copy
				MaskBlendFilter maskBlendFilter = new MaskBlendFilter(blurResult, m_strengthValue);
				Bitmap fResult = maskBlendFilter.applyFilter(image, getContext());
				image.recycle();
				blurResult.recycle();

				// editor is copied once so the null check and the call use the same reference.
				PhotoEditorCallback ed = editor;
				if (ed != null) {
					// The blended bitmap is not recycled here; it stays on screen until replaced.
					m_previewTask.setBitmap(fResult);
					ed.postOnUI(m_previewTask);
				}
			}
		};

		return root;
	}

	@Override
	public void notifyImageReady(Bitmap bitmap, boolean fromEditor) {
		onImageLoaded(bitmap);
	}

	/**
	 * Each setter stores the value read by the next render and then schedules that render.
	 */
	private void setContrast(float value) {
		m_contrastValue = value;
		scheduleRender();
	}

	private void setExposure(float value) {
		m_exposureValue = value;
		scheduleRender();
	}

	private void setStrength(float value) {
		m_strengthValue = value;
		scheduleRender();
	}

	/**
	 * Applies the same steps to the full-size pixels as the preview shows: the optional
	 * auto-enhance curve with factor 1.2, then exposure, contrast and the colour filter.
	 */
	private void applyAdjustments(final BitmapPixels bp) {
		PhotoUtils pu = new PhotoUtils(bp.getBitmap());

		// the auto enhance curve filter is the first entry
		if (m_autoEnhance != null && m_autoEnhance.size() > 0) {
			// Index 0 is the ColorFilter2 added first by toggleAutoEnhance.
			ColorFilter2 filter = (ColorFilter2) m_autoEnhance.get(0);
			pu.autoenhance(bp.getPixels(), filter.curve, 1.2f);
		}

		pu.adjustColors(bp.getPixels(), m_exposureValue, 0, m_contrastValue, m_colorFilter);

    }

	/**
	 * Tears down rendering and drops listener references so no callbacks reach a detached
	 * fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		//cancel any pending renders
		if (m_pendingRender != null) {
			m_pendingRender.cancel(true);
			m_pendingRender = null;
			}

		// shutdown executor
		if (m_renderExecutor != null) {
			// shutdown lets a render already running finish; its posted preview task then finds
			// m_owner null and does nothing.
			m_renderExecutor.shutdown();
			m_renderExecutor = null;
			}

			// release preview task resources
			if (m_previewTask != null) {
			m_previewTask.release();
            m_previewTask = null;
            }

			// release render runnable resources
			if (m_renderRunnable != null) {
			m_renderRunnable = null;
			}

			// release listeners
			if (m_exposureControl != null) {
				m_exposureControl.setListener(null);
            }

            if (m_strengthControl != null) {
				m_strengthControl.setOnSeekBarChangeListener(null);
                }

                if (m_contrastControl != null) {
					m_contrastControl.setListener(null);
					}

					if (m_filterAdapter != null) {
						m_filterAdapter.setListener(null);
					}
				}

	/**
	 * Fires after layout, when the ImageView has its final size; the load is posted so it runs
	 * after the current layout pass.
	 */
	@Override
	public void onGlobalLayout() {
		m_imageLoaded = true;
		if (editor != null) {
			// editor is checked again inside the post because it may be cleared before the
			// runnable runs.
			editor.postOnUI(new Runnable() {
				@Override
				public void run() {
					if (editor != null) {
						onImageLoaded(editor.getBitmap());
					}
				}
			});
		}
	}


	/**
	 * Removing the listener and resetting the flag makes the next onResume repeat the
	 * layout-then-load sequence.
	 */
	@Override
	public void onPause() {
		super.onPause();
		m_imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		m_imageLoaded = false;
		}

		/**
		 * Only the strength SeekBar reports here; user moves render, while programmatic changes
		 * from syncStrengthSeekBar only store the value.
		 */
		@Override
		public void onProgressChanged (SeekBar seekBar,int progress, boolean fromUser)
		{
			if(fromUser) {
                if (seekBar == m_strengthControl) {
					m_eventtracker.incrementAdjustSharpenCount();
					setStrength(m_progress.mapTo(progress, m_strength));
				}
			} else {
				if (seekBar == m_strengthControl) {
					m_strengthValue = m_progress.mapTo(progress, m_strength);
                }
            }
        }

		@Override
		public void onResume ()
		{
			super.onResume();
			// Paired with onPause: each resume waits for a new layout before loading the image.
			m_imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}

		/**
		 * Only the strength slider uses these callbacks; the snapper sliders drive the loader
		 * through their own listeners.
		 */
		@Override
		public void onStartTrackingTouch (SeekBar seekBar)
		{
			// start loader
			setLoading(true);
		}

		@Override
		public void onStopTrackingTouch (SeekBar seekBar)
		{
			// stop loader
			setLoading(false);
		}

	/**
	 * A new colour filter is kept for both the preview and the save and rendered at once.
	 */
	@Override
	public void onColorFilterSelected(ColorFilterOption colorFilterOption) {
		m_colorFilter = colorFilterOption;
		scheduleRender();
	}

	/**
	 * Switches auto-enhance on or off on the UI thread and resets all other controls to neutral;
	 * it needs m_orgScaledBitmap, so it only works once the image is loaded.
	 */
	private void toggleAutoEnhance() {
		if(m_autoEnhance == null) {
			//create the auto enhance code..
			m_autoEnhance = new ArrayList<Object>(2);

			//create a bitmap pixels
			BitmapPixels bp = new BitmapPixels(m_orgScaledBitmap);

			//create the curve filter and update it from the preview pixels
			ColorFilter2 filter = new ColorFilter2(PixelFilterFactory.create());
			// The curve is derived from the scaled preview pixels, and the same curve object is
			// reused later for the full-size save.
			filter.updateCurve(bp);
			m_autoEnhance.add(filter);

            //scale option
			ScaleOptions scaleOptions = new ScaleOptions();
            scaleOptions.apply(bp);
			m_autoEnhance.add(scaleOptions);

			//apply only the auto enhance curve, the sliders and filter are reset below
			new PhotoUtils(bp.getBitmap()).autoenhance(bp.getPixels(), filter.curve, 1.2f);

			//now update image bitmap and set thumb to active
			m_imageBitmap = bp.toBitmap();
			// The button icon shows the current on or off state.
			m_autoEnhanceBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_enhance, 0, 0, 0);
		} else {
			//reset the auto enhance code back to null
			m_autoEnhance = null;

			//set to original bitmap
			m_imageBitmap = m_orgScaledBitmap;
			m_autoEnhanceBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_auto, 0, 0, 0);
		}

		// The new source is shown directly; the other settings are reset below rather than
		// rendered.
		this.m_imageView.setImageBitmap(m_imageBitmap);

		//reset values to default
		m_colorFilter = ColorFilterOption.NONE;
		// The adapter selection is reset to NONE to match the colour filter value.
		this.m_filterAdapter.setSelectedOption(m_colorFilter);

		// Values are reset before the slider widgets so renders started by slider callbacks read
		// neutral values.
		m_exposureValue = m_exposure.mid;
		m_strengthValue = m_strength.start;
		m_contrastValue = m_contrast.mid;
		m_exposureControl.setValue(m_exposureValue);
		syncStrengthSeekBar(m_strengthValue);
		m_contrastControl.setValue(m_contrast.mid);

        //log tool usage increment the total number..
        m_eventtracker.incrementAdjustMagicWandCount();
	}

}
