/*
 * Shows one media thumbnail in an ImageView and draws upload, download and size marks over it
 * through a ThumbnailStateBroadcaster. A path given to setThumbnailPath is normalised, decoded on
 * the calling thread (whole image or a cropped region), and posted to the UI thread. There an
 * ItemToken check drops results for an item the view no longer shows. getItemState creates that
 * token under stateLock and resets the view when the item id changes. Marks are recomputed from
 * the upload service, the event bus and the transfer monitors, and bus listeners added by
 * registerMessageListeners also update them.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import app.bus.MessageBus;
import com.gallavio.client.ui.view.ThumbnailView;
import app.bus.MessageHandler;
import app.gallery.ThumbnailCursorAdapter;
import app.mediametadata.MediaMetadataUtils;
import app.android.AndroidMediaUtils;
import app.dialog.PlatformLocator;
import app.plugins.SyncSource;
import app.thumbnail2.StateImageView;
import app.thumbnail2.ThumbnailImageView;
import app.thumbnail2.ThumbnailStateBroadcaster;
import transfer.TransferManager;

import com.gallavio.android.activities.view.ThumbnailBitmapView;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.CollectionItemFactory;
import com.gallavio.client.collection.StorageItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.engine.DownloadToGalleryTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView.DownloadMarkStatus;
import com.gallavio.client.ui.view.ThumbnailView.ItemToken;
import com.gallavio.label.model.Point;
import com.gallavio.transfer.TransferEvent;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.StringUtil;
import com.gallavio.util.Logger;

/**
 * Base view showing a media thumbnail together with its transfer marks.
 */
public abstract class MediaBaseThumbnailView extends FrameLayout implements ThumbnailBitmapView {
	
    /**
     * Caps the margin that setThumbRange adds on each side to this fraction of the range's width
     * or height.
     */
    private final double cropRatio = 0.6;

    /**
     * Created by the subclass in the constructor; every apply method also uses it as the lock, so
     * only one bitmap swap runs at a time.
     */
    protected final ImageView imageView;
	protected final ThumbnailStateBroadcaster marks;
	
	protected String imagePath;

	protected Activity activity;
	private boolean itemSelected;
	protected ThumbnailView.OnClickListener clickListener;
	protected ThumbnailView.OnLongClickListener longClickListener;
	
	protected SyncSource transfer;
	protected UploadMessageListener uploadListener;
	protected DownloadMessageListener downloadListener; 
	/**
	 * When false, updateMarks and updateTransferMarks clear the marks instead of computing them.
	 */
	private boolean marksEnabled = true;
	/**
	 * Despite the name, this flag only gates the upload-service lookup in updateUploadMarks.
	 */
	private boolean downloadMarksEnabled = true;
	private final Object stateLock = new Object();
	/**
	 * True when the bitmap now in imageView came from this view's own decoding, or was passed with
	 * thumbResolved true, so recycleCurrentBitmap may recycle it; placeholders always set it
	 * false.
	 */
	private boolean ownsBitmap;
    protected CollectionItem collectionItem;
    /**
     * Token for the item currently bound; getItemState reads and replaces it only while holding
     * stateLock.
     */
    private ItemToken thumbnailRequest;
    /**
     * Crop corners are percentages (0 to 100) of image width and height; the defaults cover the
     * whole image, which hasCropRegion treats as no crop.
     */
    private Point topLeft = new Point(0.0d, 0.0d);
    private Point bottomRight = new Point(100.0d, 100.0d);

    public MediaBaseThumbnailView(Activity activity) {
		super(activity);
		this.activity = activity;
		marks = new ThumbnailStateBroadcaster();		
        // Runs from the base constructor before subclass field initialisers, so createImageView
        // must not rely on subclass fields.
        imageView = createImageView(activity);
	}

	protected abstract ImageView createImageView(Activity activity);
	protected abstract int getPlaceHolderResourceId();
    public abstract void setHighlighted(boolean highlight);
	
	protected Activity getActivity() {
		return activity;
	}

	@Override
	public Object getThumbnailView() {
	    return this;
	}

	@Override
	public void setThumbnailPath(String path, final ItemToken token) {
		loadThumbnail(path, token);
	}

    @Override
    public final void bindThumbnail(Record item, SyncSource transfer) {
    	this.transfer = transfer;
    	// The storage record is wrapped as a CollectionItem with no token, so getItem and
    	// getItemId can later unwrap it.
    	attachItemHandle(CollectionItemFactory.createFromStorage(item), null);
    }  

	@Override
	public void attachItemHandle(CollectionItem collectionItem, ItemToken token) {
	    this.collectionItem = collectionItem;
	}
	
    private void loadThumbnail(String path, ItemToken token) {
	    // A blank path shows the subclass placeholder instead of decoding.
	    if (StringUtil.isNotBlank(path)) {
    		imagePath = toFilePath(path);
            showBitmap(token);
	    } else {
	        showPlaceholder(token);
	    }
    }
    
    private String toFilePath(String path) {
        if (path.startsWith("file://") && path.length() > 7) {
            path = path.substring(7);
        } else if (!path.startsWith("/")) {
            path = "";
        }
        return path;
    }

    /**
	 * Decodes and shows the image at the current path, if there is one.
	 */
    public void showBitmap(ItemToken token) {
    	if (imageView == null) {
    		return;
    	}
    	
    	if (StringUtil.isNotBlank(imagePath)) {
    		setBitmapDrawable(token);
    	}
        
    }

    @Override
    public void showBitmap(Bitmap bitmap, ItemToken token) {
    	setThumbnail(bitmap, true, token);
    }
    
    @Override
    public boolean hasLocalFile(String path) {
    	// Reads only the header; an unreadable file leaves outWidth at -1, which fails the size
    	// check. Before layout the view is 0x0, so any readable file passes.
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, opts);
    	return isLargeEnough(opts.outWidth, opts.outHeight);
    }

    @Override
    public boolean displayBitmap(Bitmap thumb) {
    	return isLargeEnough(thumb.getWidth(), thumb.getHeight());
    }
    
	/**
	 * Clears the drawable without recycling it and leaves ownsBitmap as it was.
	 */
	public void reset() {
		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
		setItemSelected(false);
		marks.reset();
		collectionItem = null;
	}

	/**
	 * Listeners are created lazily and cached, so repeated calls pass the same instances; after
	 * clearListeners the next call creates new ones.
	 */
	public void registerMessageListeners(MessageBus messageBus) {
		messageBus.addHandler(UploadTaskMessage.class, getUploadMessageListener());
		messageBus.addHandler(DownloadToGalleryTaskMessage.class, getDownloadMessageListener());
	}

	protected void clearListeners() {
		uploadListener = null;
		downloadListener = null;
	}

	@Override
	@Deprecated
	public Long getItemId() {
	    // Only a StorageItem yields an id, and its key is cast to Long; any other item, or none,
	    // gives null.
	    return collectionItem instanceof StorageItem ? (Long) ((StorageItem)collectionItem).getStorage().getKey() : null;
	}

	protected MessageHandler getUploadMessageListener() {
		if (uploadListener == null) {
			uploadListener = new UploadMessageListener();
		}
		return uploadListener;
	}
	
	/**
	 * Returns whether the upload service holds this item for the current transfer. The uploading
	 * flag is set true only when the TransferManager's current event is active and refers to this
	 * item; when the item is pending but not active, the flag is left as it was.
	 */
	protected boolean updateUploadMarks() {
		Record item = getItem();
		if (item == null) {
			return false;
		}
		boolean isPending = false;
		if(downloadMarksEnabled && transfer != null) {
			isPending = Controller.getInstance().getUploadService()
					.exists((Long) item.getKey(), transfer.getId());
		}
		if (!isPending){
			marks.setUploading(false);
		}else{
			TransferEvent event = TransferManager.Companion.getInstance().currentEvent();
			boolean isTransferActive = isTransferActive(event);			
			if(isTransferActive) {
				boolean isCurrentItemTranfer;
				// Both the item id and the plugin come from the event's ItemInfo, so only an event
				// for this exact item and source turns on the mark.
				isCurrentItemTranfer = isSameTransfer(((ItemInfo)event.getItemInfo()).itemId,((ItemInfo)event.getItemInfo()).refreshablePlugin);
				if(isCurrentItemTranfer){
					marks.setUploading(true);
				}			
			}	
		}
		marks.setToUpload(isPending);
		return isPending;
	}	
	
	protected boolean isSameTransfer(Long id, SyncSource plugin) {
		return isCurrentItem(id, plugin.getSource());
	}

	/**
	 * Sources are compared by reference, and a missing item id or transfer always gives false.
	 */
	protected boolean isCurrentItem(Long id, app.sync.model.SyncSource source) {
		Long selfItemId = getItemId();
		return selfItemId != null && transfer != null &&
				selfItemId.equals(id) && (transfer.getSource() == source);
	}

	/**
	 * START, PROGRESS and VALIDATING count as active; any other type, or null, does not.
	 */
	private boolean isTransferActive(TransferEvent event) {
		return event != null && (TransferEvent.Type.START.equals(event.getType()) ||
				TransferEvent.Type.PROGRESS.equals(event.getType()) ||
				TransferEvent.Type.VALIDATING.equals(event.getType()));
	}

	protected void updateTransferMarks() {
		if(!marksEnabled) {
			marks.setToDownload(false);
			marks.setDownloading(false);
			return;
		}		
		Record item = getItem();
		boolean isPending = false;
		if(item!=null && transfer != null) {
			isPending = Controller.getInstance().getEventBus().exists((Long) item.getKey(), transfer.getId());
			marks.setToDownload(isPending);
		}
		boolean isTransferActive = false;
		if(isPending) {
			TransferEvent event = DownloadMonitor.getInstance().getLatestEvent();
			if (isTransferActive(event)) {
				isTransferActive = isSameTransfer(((ItemInfo)event.getItemInfo()).itemId,((ItemInfo)event.getItemInfo()).refreshablePlugin);
			}
		}
		marks.setDownloading(isTransferActive);
	}	

	protected MessageHandler getDownloadMessageListener() {
		if (downloadListener == null) {
			downloadListener = new DownloadMessageListener();
		}
		return downloadListener;
	}	

	/**
	 * Resets synchronously, then recomputes on the UI thread, so the marks are briefly blank.
	 */
	protected void refreshMarks() {
		marks.reset();
		runOnUi(this::updateMarks);
	}
	
	/**
	 * True only when this item has a queue entry and the upload service reports pending work at
	 * all.
	 */
	protected boolean isUploading() {
	    Record item = getItem();
	    if(item != null && transfer != null) {
        	PendingUploadRepository service = Controller.getInstance().getUploadService();
        	boolean isQueued = service.find(((Long) item.getKey()).longValue(), transfer.getId()) != null;
        	boolean hasPending = service.hasPending();
        	return (isQueued && hasPending); 
        }
        return false;
	}
	
	protected boolean isSharedItem() {
		Record item = getItem();
		if(item == null) {
		    return false;
		}

	    return MediaMetadataUtils.exceedsSizeLimit(item);
	}	
	
	protected boolean isItemAvailable() {
		Record item = getItem();
		if(item == null) {
			return false;
		}

		return MediaMetadataUtils.isDropboxOrigin(item);
	}	
	
    protected boolean isPendingItem() {	    
		Record item = getItem();
		if(item == null) {
			return false;
		}
		return !MediaMetadataUtils.isOmhOrigin(item);
	}	

	/**
	 * Recomputes every mark. With marks disabled it hides the overlay and clears flags, and
	 * updateTransferMarks then clears the download flags too.
	 */
	private void updateMarks() {
        if(!marksEnabled) {
            marks.setOverQuota(false);
            marks.setToUpload(false);
            marks.setVisibility(View.GONE);
            marks.setDropbox(false);
            updateTransferMarks();
            return;
        }

        // mutually exclusive visual states, checked in order
        boolean isUploading = isUploading();
        if(isUploading){
            // isUploading is always true here, so the over-quota mark is switched on.
            marks.setOverQuota(isUploading);
            marks.setToUpload(false);
        }else{
            boolean isSharedItem = isSharedItem();
            if(isSharedItem) {
                marks.setOverMaxSize(true);
                marks.setToUpload(false);
            }else{
                boolean hasTransferDirective = updateUploadMarks();
                if(hasTransferDirective) {
                    marks.setDropbox(false);
                }else{
                    // When the item is pending but not available, the Dropbox flag is left
                    // unchanged.
                    if(isPendingItem()) {
                        boolean itemAvailable = isItemAvailable();
                        if(itemAvailable) {
                            marks.setDropbox(true);
                        }
                    }else{
                        marks.setDropbox(false);
                    }
                }
            }
        }
        
        // Download marks are computed after the upload branches, whichever branch ran.
        updateTransferMarks();

    }

	/**
	 * Widens the given range on each side by a margin limited by the image bounds
	 * and by a fraction of the range size.
	 */
	@Override
	public void setThumbRange(@NonNull Point topLeft, @NonNull Point bottomRight) {
	    // Example: (20,30) to (60,50) gives a 40 by 20 range. The x margin is min(20, 40, 24) = 20
	    // and the y margin is min(30, 50, 12) = 12, so the stored range is (0,18) to (80,62). With
	    // corners inside 0..100, the edge limits keep the result inside too.
	    double availWidth = bottomRight.getX() - topLeft.getX();
	    double availHeight = bottomRight.getY() - topLeft.getY();

	    double x0 = Math.min(Math.min(topLeft.getX(), 100. - bottomRight.getX()), availWidth * cropRatio);
	    double y0 = Math.min(Math.min(topLeft.getY(), 100. - bottomRight.getY()), availHeight * cropRatio);

	    this.topLeft = new Point(topLeft.getX() - x0, topLeft.getY() - y0);
	    this.bottomRight = new Point(bottomRight.getX() + x0, bottomRight.getY() + y0);
	}

	private void setBitmapDrawable(final ItemToken token) {
		try {
			// Decoding runs on the caller's thread; only attaching the drawable is posted to the
			// UI thread.
			final Drawable drawable = new BitmapDrawable(getContext().getResources(), decodeBitmap());
			setDrawableAsync(drawable, imagePath.startsWith("file://") || imagePath.startsWith("/"), token);
		} catch (OutOfMemoryError e) {
			Logger.errorWithCause(TAG_LOG, MediaBaseThumbnailView::outOfMemoryMessage, e);
			// fall back to a smaller scaled bitmap
			final AndroidMediaUtils formatter = (AndroidMediaUtils) PlatformLocator.getFormatter();
			// Retries with a bitmap scaled to 176 dp square, passed through setThumbnail; if that
			// also yields null, nothing is shown.
			final Bitmap thumbnailBitmap = formatter.decodeScaledBitmap(formatter.dpToPx(176), formatter.dpToPx(176), imagePath);
			if (thumbnailBitmap != null) {
				setThumbnail(thumbnailBitmap, imagePath.startsWith("file://") || imagePath.startsWith("/"), token);
			}
		}
	}	
	
	/**
	 * A bounds-only pass gives the image size for the sample size. With no crop range it delegates
	 * to decodeCenterCropRegion. Otherwise the percentages become a pixel rectangle. For example,
	 * on a 4000x3000 image, (0,18) to (80,62) gives Rect(0, 540, 3200, 1860).
	 */
	private Bitmap decodeBitmap() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		final int width = options.outWidth;
		final int height = options.outHeight;
		
		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = calculateSampleSize(width, height - 1);
		
		if (!hasCropRegion()) {
			return AndroidMediaUtils.decodeCenterCropRegion(imagePath, (float) 2, decodeOptions.inSampleSize);
		}

        final BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options2);

        // Coordinates are truncated to int when the Rect is built.
        double x0 = topLeft.getX()/100. * options2.outWidth;
        double y0 = topLeft.getY()/100. * options2.outHeight;
        double x1 = bottomRight.getX()/100. * options2.outWidth;
        double y1 = bottomRight.getY()/100. * options2.outHeight;

        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);
            Rect rect = new Rect((int)x0, (int)y0, (int)x1, (int)y1);
            try {
                return decoder.decodeRegion(rect, decodeOptions);
            } finally {
                // Frees the decoder's native resources whether or not decodeRegion succeeded.
                decoder.recycle();
            }

        } catch (Exception e) {
            Logger.errorWith(TAG_LOG, MediaBaseThumbnailView::decodeErrorMessage);

			// Any failure in region decoding falls back to decoding the whole file with the same
			// sample size.
			return BitmapFactory.decodeFile(imagePath, decodeOptions);
        }
	}
	
	private boolean isLargeEnough(int width, int height) {
		// Compares against the view's current size, so a view that has not been laid out (0x0)
		// accepts any positive size.
		return width >= imageView.getWidth() && height >= imageView.getHeight();
	}
	
	/**
	 * Takes the smaller of the width and height ratios so the decoded bitmap still covers the view
	 * on both axes. For example, a 4000x3000 image in a 200x150 view gives min(20, 20) = 20, which
	 * BitmapFactory rounds down to 16. Before layout it returns 1. With a crop, the region size is
	 * first scaled by the screen density, at least 1.
	 */
	private int calculateSampleSize (int width, int height) {
        if(hasCropRegion()) {
            double x0 = topLeft.getX()/100. * width;
            double y0 = topLeft.getY()/100. * height;
            double x1 = bottomRight.getX()/100. * width;
            double y1 = bottomRight.getY()/100. * height;
            float scale = Math.max(getResources().getDisplayMetrics().density, 1);
            width = (int) ((int)(x1 - x0) * scale);
            height = (int) ((int)(y1 - y0) * scale);
        }

		int scaledWidth = 1;
		int scaledHeight = 1;
		if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
			scaledWidth = width / imageView.getWidth();
			scaledHeight = height / imageView.getHeight();
		}
		return Math.max(1, Math.min(scaledWidth, scaledHeight));		
	}

    private boolean hasCropRegion() {
        return topLeft.getX() != 0d || topLeft.getY() != 0d ||
                bottomRight.getX() != 100d || bottomRight.getY() != 100d;
    }

    private static String decodeErrorMessage() {
        return "Something went wrong in bitmap decoding. Using the original bitmap.";
    }

    private static String outOfMemoryMessage() {
        return "OutOfMemoryError, trying to avoid it";
    }

    /**
     * Does nothing when the subclass supplied no ImageView.
     */
    private void showPlaceholder(ItemToken token) {
    	if (imageView == null) {
    		return;
    	}
    	setPlaceholderAsync(getPlaceHolderResourceId(), token);
    }
	
	
	// ---------------------- Message handling --------------------

    @Override
    public void setMarkStatus(DownloadMarkStatus markStatus) {
		switch(markStatus) {
		case NONE:
			marks.setToDownload(false);
			marks.setDownloading(false);
			break;
		case SCHEDULED_FOR_DOWNLOAD:
			marks.setToDownload(true);
			marks.setDownloading(false);
			break;
		case DOWNLOADING:
			marks.setToDownload(true);
			marks.setDownloading(true);
			break;
		}
	}
	
	/**
	 * This class will receive the message about an upload task being scheduled, 
	 * active, complete or failed. This will be used to update the upload mark 
	 * appearing on top of the thumbnail image.
	 *
     */
	private class UploadMessageListener implements MessageHandler {
		@Override
		public void receiveMessage(BusMessage message) {
			UploadTaskMessage taskMsg = (UploadTaskMessage)message;
			// The message's item file is passed as the source, so a match needs the same id and
			// the same source object as this view's transfer.
			if(isCurrentItem(taskMsg.getId(), taskMsg.getItemFile())) {
				if(taskMsg.isDownload()) {
					marks.setUploading(true);
				} else if(taskMsg.isFailed() || taskMsg.isUpload() || taskMsg.isInfected()) {
					marks.setUploading(false);
				} 
			}
		}
		@Override
		public boolean runOnSeparateThread() {
			return true;
		}		
	}
	
	/**
	 * This class will receive the message about a download task being scheduled,
	 * active, complete or failed. This will be used to update the download mark
	 * appearing on top of the thumbnail image.
	 *
     */
	private class DownloadMessageListener implements MessageHandler {

		@Override
		public boolean runOnSeparateThread() {
			return true;
		}

		@Override
		public void receiveMessage(BusMessage message) {
			// The message content is ignored; every download message triggers a full recompute
			// from the current services.
			updateTransferMarks();
		}
	}	

	@Override
	public void setOnClickListener(ThumbnailView.OnClickListener clickListener) {
		this.clickListener = clickListener;
		// Listener setup is posted to the UI thread because this may be called from another
		// thread.
		runOnUi(this::enableClick);
	}
	
	private void enableClick() {		
		setClickable(true);
		// The lambda takes a View, so it binds to View.setOnClickListener and not to this class's
		// overload.
		setOnClickListener(v-> onClickInternal(v));
	}

	private void onClickInternal(View v) {
		setHighlighted(true);
		if(clickListener != null) {
			clickListener.onClick();
		}
	}	

	@Override
	public void setOnLongClickListener(ThumbnailView.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
		runOnUi(this::enableLongClick);
	}
	
	private void enableLongClick() {		
		setLongClickable(true);
		setOnLongClickListener(v-> onLongClickInternal(v));
	}

	/**
	 * Returns true only when a listener consumed the long click, so the platform can otherwise
	 * continue with its own handling.
	 */
	private boolean onLongClickInternal(View v) {
		setHighlighted(true);
		if(longClickListener != null) {
			longClickListener.onLongClick();
			return true;
		}
		return false;
	}
	
	/**
	 * Touch listener that highlights the thumbnail after the tap timeout, performs
	 * the long click after the long press timeout and the click on release.
     */
	public class ThumbnailTouchListener implements OnTouchListener {
		/**
		 * Created on the first touch; Handler() binds to the looper of the thread delivering
		 * touches.
		 */
		private Handler handler;
		private boolean pressed = false;
		private boolean longPressed = false;
		private final HighlightRunnable highlightRunnable = new HighlightRunnable();
		private final LongPressRunnable longPressRunnable = new LongPressRunnable();
		
		private Handler getHandler() {
			if (handler == null) {
				handler = new Handler();
			}
			return handler;
		}
		
		private boolean isPressed() {
			return pressed;
		}
		
		private void setPressed(boolean pressed) {
			this.pressed = pressed;
		}
		
		private void performClick() {
			if(clickListener != null) {
				clickListener.onClick();
			}
			setPressed(false);
			setHighlighted(false);
		}
		
		/**
		 * Setting longPressed stops the following ACTION_UP from also firing a click.
		 */
		private void performLongClick() {
			longClickListener.onLongClick();
			longPressed = true;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Earlier callbacks are removed before reposting, so at most one highlight and one
			// long-press runnable are pending.
			case MotionEvent.ACTION_DOWN: {
				setPressed(true);
				longPressed = false;
				if (longClickListener != null) {
					getHandler().removeCallbacks(longPressRunnable);
					getHandler().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
				}
				if (clickListener != null) {
					getHandler().removeCallbacks(highlightRunnable);
	        		getHandler().postDelayed(highlightRunnable, ViewConfiguration.getTapTimeout());        		
	        	}
	            return true;
			}
			case MotionEvent.ACTION_UP:
				// The click is posted so that the highlight set just before can take effect first;
				// if posting fails, it runs directly.
				if (isPressed()) {
					setHighlighted(true);
					if (!longPressed && clickListener != null) {
						if (!getHandler().post(new ClickRunnable())) {
							performClick();
						}
					} else {
						setPressed(false);
						setHighlighted(false);
					}
				}
				return true;
			// Clearing pressed makes any highlight or long-press runnable that is still pending do
			// nothing when it fires.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				setPressed(false);
				setHighlighted(false);
	            return true;
			}
			return false;
		}
		
		private class HighlightRunnable implements Runnable {
			@Override
			public void run() {
				if (isPressed()) {
					setHighlighted(true); 
				} 
			}
		}
		
		private class LongPressRunnable implements Runnable {
			@Override
			public void run() {
				if (isPressed()) {
					performLongClick(); 
				} 
			}
		}
		
		private class ClickRunnable implements Runnable {
			@Override
			public void run() {
				performClick();
			}
		}
	}

	public void setImageBackgroundColor(int backgroundColor) {
		imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), backgroundColor, null));
	}

	/**
	 * Always null here.
	 */
	public SelectableThumbnailView.ThumbnailBorderTask getTouchCallback(ThumbnailCursorAdapter.ThumbnailViewHolder tholder) {
		return null;
	}

	@Override
	public boolean isMarked() {
		return itemSelected;
	}    
	
	@Override
	public void setItemSelected(boolean itemSelected) {
		this.itemSelected = itemSelected;
	}	

	@Override
	public int getThumbWidth() {
	    return imageView.getWidth();
	}
	
	@Override
	public int getThumbHeight() {
	    return imageView.getHeight();
	}

	/**
	 * Returns the token of the given item. When the item differs from the current one,
	 * the current token is invalidated and the view is reset, so that stale images are not shown.
	 */
	@Override
	public ItemToken getItemState(Long itemId) {
		// reset runs inside the lock, so the old item's image and marks are cleared before another
		// thread can fetch the new token.
		synchronized (stateLock) {
			if (thumbnailRequest != null) {
				if(!thumbnailRequest.getItemId().equals(itemId)) {
					thumbnailRequest.invalidate();
					thumbnailRequest = new ItemToken(itemId);
					reset();
				}
	        } else {
	        	thumbnailRequest = new ItemToken(itemId);
	        }
		}
        return thumbnailRequest;
	}
	


	@Override
	public void setMarksEnabled(boolean enabled){
		marksEnabled = enabled;
	}

	private void applyDrawable(final ItemToken token, final Drawable drawable, final boolean isFromFile) {
		// A null token applies unconditionally; an invalidated token drops the result for an item
		// this view no longer shows.
		if (token == null || token.isValid()) {
			synchronized (imageView) {
				// The old bitmap is recycled only after its drawable is detached and before the
				// new one is set.
				recycleCurrentBitmap();
				imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
				imageView.setImageDrawable(drawable);
				ownsBitmap = isFromFile;
			}
		}
	}

	private void applyPlaceholder(final ItemToken token, final int placeholderResId) {
		if (token == null || token.isValid()) {
			synchronized (imageView) {
                recycleCurrentBitmap();
				imageView.setImageResource(placeholderResId);
				ownsBitmap = false;
			}
		}
	}

	private void applyBitmap(final ItemToken token, final Bitmap thumbnail, final boolean canRecycle) {
		if(token == null || token.isValid()) {
			synchronized (imageView) {
                recycleCurrentBitmap();
				imageView.setImageBitmap(thumbnail);
				ownsBitmap = canRecycle;
			}
		}
	}

    /**
     * Recycles only bitmaps this view owns, then detaches the drawable so the view never draws a
     * recycled bitmap.
     */
    protected void recycleCurrentBitmap() {
        final Drawable currentDrawable = imageView.getDrawable();
        if (ownsBitmap && (currentDrawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) currentDrawable;
            if (AndroidMediaUtils.isBitmapUsable(bitmapDrawable)) {
                bitmapDrawable.getBitmap().recycle();
            }
            imageView.setImageDrawable(null);
        }
    }

    /**
     * thumbResolved becomes the ownership flag passed to applyDrawable.
     */
    protected void setDrawableAsync(final Drawable drawable, final boolean thumbResolved, final ItemToken token) {
		runOnUi(() -> applyDrawable(token, drawable, thumbResolved));
	}

	protected void setPlaceholderAsync(final int placeholderResId, final ItemToken token) {
		runOnUi(() -> applyPlaceholder(token, placeholderResId));
	}

    @Override
    public void setThumbnail(final Bitmap thumbnail, final boolean thumbResolved, final ItemToken token) {
        runOnUi(() -> applyBitmap(token, thumbnail, thumbResolved));
    }
    
	protected void runOnUi(final Runnable runnable) {
	    // Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
	    // otherwise.
	    this.getActivity().runOnUiThread(runnable);
	}

    @Override
    @Deprecated
    public Record getItem() {
        return collectionItem instanceof StorageItem ? ((StorageItem)collectionItem).getStorage() : null;
    }

	private static final String TAG_LOG = "MediaBaseThumbnailView";

	/**
	 * Builds the state icon (upload, download, over quota... layers) shown over a thumbnail.
	 */
	protected static class StateImageFactory {
		/**
		 * Each call creates a new ThumbnailImageView bound to the given activity.
		 */
		public static StateImageView createStateImage(Activity activity) {
			return new ThumbnailImageView(activity);
		}
	}
}
