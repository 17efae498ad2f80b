/*
 * Shows a row of filter thumbnails, previews the chosen filter on a scaled copy of the editor
 * image and returns the full-size filtered bitmap to the editor on save. The image arrives from
 * the editor or from a posted global-layout callback; onImageLoaded scales it and only then
 * creates the thumbnail adapter. Each selection stores m_selectedFilter and calls scheduleRender,
 * which runs FilterEngine on a one-thread executor and posts the result through a reused
 * FilterPreviewTask. On detach the scaled copy is recycled on that same executor, after any
 * running render.
 */
package com.altarel.editor;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.filters.FilterEngine;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.extensions.EditorViewFragmentBase;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import resources.R;

import app.media4.BitmapScaler;
import app.media4.PlaceholderBitmaps;

import photo.editor.plugin.PhotoEditorCallback;

public class FilterListFragment extends EditorViewFragmentBase
		implements ViewTreeObserver.OnGlobalLayoutListener, FilterThumbnailAdapter.OnFilterItemClickListener {

	/**
	 * Full-size editor image used only by the save render.
	 */
	private Bitmap m_originalBitmap;
	/**
	 * 70% fit copy used for thumbnails, previews and the pressed comparison view.
	 */
	private Bitmap m_scaledBitmap;

	/**
	 * Every RealTimesFilter value in declaration order, shown as thumbnails.
	 */
	private ArrayList<RealTimesFilter> m_filters;

	private FilterThumbnailAdapter m_adapter;

	// display view
	private View m_loadingView;
	private FadingProgressBar m_progressBar;
	private ImageView m_imageView;
	private View m_touchView;


	/**
	 * True only between a global layout and onPause; onImageLoaded waits for it before measuring
	 * the ImageView.
	 */
	private boolean m_imageLoaded;

	/**
	 * Starts as ORIGINAL in onCreateView; read by both the preview render and the save render.
	 */
	private RealTimesFilter m_selectedFilter;

	private ExecutorService m_renderExecutor;
	private Future<?> m_pendingRender;
	private Runnable m_renderRunnable;
	private RecyclerView m_filtersRV;
	private FilterPreviewTask m_previewTask;

	/**
	 * Collects the filters but sets no adapter; the adapter needs the scaled bitmap and is created
	 * in onImageLoaded.
	 */
	private void setupFilterList(View root) {
		m_filtersRV = (RecyclerView) root.findViewById(R.id.filters);
		LinearLayoutManager layoutManager = new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false);
		m_filtersRV.setLayoutManager(layoutManager);
		m_filters = new ArrayList<>();
		for (RealTimesFilter filter : RealTimesFilter.values()) {
			m_filters.add(filter);
		}
        
		// load bitmaps
		PlaceholderBitmaps.loadBitmaps(getContext());
	}



	private void setLoading(boolean show) {
		m_loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			m_progressBar.show();
		} else {
			m_progressBar.hide();
		}
	}

	@Override
	public void notifyImageReady(Bitmap bitmap, boolean fromEditor) {
		onImageLoaded(bitmap);
	}

	/**
	 * Builds the view, wires the header buttons and touch comparison, and creates the executor and
	 * render runnable; the image appears only after onImageLoaded.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.filters_fragment, container, false);
		root.setClickable(true); // don't lose clicks
		// setup progress indicator
		m_loadingView = root.findViewById(R.id.loading);
		m_progressBar = (FadingProgressBar) root.findViewById(R.id.progress);

		TextView tv = (TextView) root.findViewById(R.id.title);
		tv.setText(R.string.filter);

		root.findViewById(R.id.header_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editor.onEditResultCancel();
			}
		});

        updateControlVisibility(root);
        
		final View saveButton = root.findViewById(R.id.header_done);

        m_selectedFilter = RealTimesFilter.ORIGINAL;
        
		// The full-size render runs on a new thread; the result or exception is then posted to the
		// editor.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setLoading(true);
				v.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap result = null;
						Exception error = null;
						try {
							// disable the click listener
							m_adapter.setListener(null);

							// m_adapter's listener is cleared first so no further selection
							// changes m_selectedFilter during the full-size render.
							result = FilterEngine.render(m_originalBitmap, m_selectedFilter,
									getContext().getApplicationContext());
						} catch (Exception e) {
							error = e;
						}

						if (editor != null) {
                            // The chosen filter is reported before the result is delivered.
                            editor.getBroadcastEvent().addFilter(m_selectedFilter);
							final Bitmap fResult = result;
							final Exception finalError = error;
							editor.postOnUI(new Runnable() {
								@Override
								public void run() {
									editor.onEditResult(fResult, finalError);
								}
							});
						}
					}
				}).start();

			}
		});

		m_imageView = (ImageView) root.findViewById(R.id.photoview);
		m_touchView = root.findViewById(R.id.touchView);
		// Press shows the unfiltered scaled copy; release schedules a render to restore the
		// filtered preview.
		m_imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					m_imageView.setImageBitmap(m_scaledBitmap);
					m_touchView.setVisibility(View.VISIBLE);
					return true;
				}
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


		setupFilterList(root);

		// We are busy loading..
		setLoading(true);

        //render the image in a worker thread
		if (m_renderExecutor != null) {
			// A view recreated through onCreateView replaces the earlier executor after shutting
			// it down.
			m_renderExecutor.shutdown();
		}
		m_renderExecutor = Executors.newSingleThreadExecutor();
		m_previewTask = new FilterPreviewTask(this);
		// Renders the selected filter on the scaled copy and hands the result to the shared
		// preview task for the UI thread.
		m_renderRunnable = new Runnable() {
			@Override
			public void run() {
				Bitmap image = FilterEngine.render(m_scaledBitmap, m_selectedFilter,
								getContext().getApplicationContext());
								PhotoEditorCallback ed = editor;
								if (ed != null) {
									m_previewTask.setBitmap(image);
                    ed.postOnUI(m_previewTask);
                }
            }
        };
    
		return root;
}

/**
 * Static so it reaches the fragment only through m_owner; after release any posted run does
 * nothing.
 */
private static class FilterPreviewTask implements Runnable {
	private FilterListFragment m_owner;
	private Bitmap m_bitmap;

	public FilterPreviewTask(FilterListFragment owner) {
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
        if(m_owner != null && m_bitmap != null) {
			m_owner.showPreview(m_bitmap);
        }
    }
}

/**
 * Runs on the UI thread; skips when detached or before the view exists.
 */
private void showPreview(Bitmap bmp) {
    // don't update if detached or not ready
    if (isDetached() || m_imageView == null || bmp == null) {
        return;
}
	m_imageView.setImageBitmap(bmp);

}
	/**
	 * Drops the adapter's thumbnail previews; the adapter exists only if an image was loaded.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (m_adapter != null) {
			m_adapter.clearPreviews();
        }
    }

	/**
	 * Fires after layout so the ImageView has a size; the load is posted and editor is checked
	 * again when it runs.
	 */
	@Override
	public void onGlobalLayout() {
    m_imageLoaded = true;
    if (editor != null) {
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
 * Stores the bitmap on every call but scales and creates the adapter only after layout, so it
 * works whichever of notifyImageReady and onGlobalLayout arrives first.
 */
private void onImageLoaded(Bitmap bitmap) {
    if (bitmap == null) {
        return;
    }
    m_originalBitmap = bitmap;

    // Delay the scheduled job until we can compute thumbs
    if (!m_imageLoaded) {
        return;
    }

    // Layout of view is done, do not call this again
    m_imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    // 70% of the laid-out view, e.g. a 1000x800 view gives a 700x560 fit box.
    int dstWidth = (int) (0.7f * m_imageView.getWidth());
    int dstHeight = (int) (0.7f * m_imageView.getHeight());
    m_scaledBitmap = BitmapScaler.scaleFit(m_originalBitmap, dstWidth, dstHeight);

    m_imageView.setImageBitmap(m_scaledBitmap);

    // A new adapter is created on each completed load, built from the current scaled copy, and the
    // previous selection is restored on it.
    m_adapter = new FilterThumbnailAdapter(m_scaledBitmap, m_filters, 0, this);
    m_filtersRV.setAdapter(m_adapter);
    m_adapter.setSelectedFilter(m_selectedFilter);
    // For ORIGINAL the scaled copy already shown is left as is, so no render is started.
    if (m_selectedFilter != RealTimesFilter.ORIGINAL) {
        scheduleRender();
    }

    // stop loader
    setLoading(false);
}


/**
 * Cancels any earlier render with interrupt and queues a new one; the single thread keeps renders
 * from overlapping.
 */
private void scheduleRender() {
    if (m_pendingRender != null) {
        m_pendingRender.cancel(true);
    }
    m_pendingRender = m_renderExecutor.submit(m_renderRunnable);
}

/**
 * Stops rendering, frees the scaled copy and drops references held by posted work.
 */
@Override
public void onDetach() {
    super.onDetach();

    //cancel any pending renders
    if (m_pendingRender != null) {
        m_pendingRender.cancel(true);
        m_pendingRender = null;
    }

    // shutdown executor; the image is released on it once any running render has finished
    if (m_renderExecutor != null) {
        // Queued behind any running render on the same thread, so the scaled copy is not recycled
        // while a render still reads it; shutdown still lets this queued task run.
        m_renderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                releaseScaledBitmap();
            }
        });
        m_renderExecutor.shutdown();
        m_renderExecutor = null;
    } else {
        // With no executor nothing can be rendering, so the copy is released at once.
        releaseScaledBitmap();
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

}

/**
 * Recycles the scaled copy. Runs on the render executor when one exists.
 */
private void releaseScaledBitmap() {
// release the image...
if (m_scaledBitmap != null && !m_scaledBitmap.isRecycled()) {
    // The field is cleared so later code sees null rather than a recycled bitmap.
    m_scaledBitmap.recycle();
    m_scaledBitmap = null;
}
}

	/**
	 * Called by the thumbnail adapter; the highlight and the preview follow the new filter.
	 */
	@Override
	public void onFilterItemClick(RealTimesFilter filter) {
    m_selectedFilter = filter;
    m_adapter.setSelectedFilter(m_selectedFilter);
	scheduleRender();
	}


	/**
	 * Paired with onResume: the listener is removed and the flag cleared so the next resume waits
	 * for a fresh layout.
	 */
	@Override
	public void onPause() {
		super.onPause();
		m_imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		m_imageLoaded = false;
		}


		/**
		 * Re-registers for layout so onGlobalLayout can trigger the image load again.
		 */
		@Override
		public void onResume ()
		{
			super.onResume();
			m_imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}



		}
