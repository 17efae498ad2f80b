/*
 * Renders a photo collage to a JPEG on a background HandlerThread and wraps the result in a
 * MediaItem. start() records the options and listeners, starts the thread and posts the render.
 * The renderer then calls back into onProgress and onCompleted on that thread. onCompleted writes
 * the file, builds the item, reports the result and quits the thread. cancel() may be called from
 * another thread; it sets a flag under lock, which the worker checks before and after writing.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.core.os.OperationCanceledException;
import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.GpidHelper;
import app.media4.LocalDevice;
import app.media4.PathUtils;

/**
 * Class that can render a collage to disk and import as a Mobile Item.
 */
public final class CollageExporter
	implements PhotoCollageRenderer.CompletionListener, PhotoCollageRenderer.ProgressListener {
	public interface CompletionListener {
		void onCompleted(CollageExporter sender, PhotoCollage collage, MediaItem media, Throwable error);
	}

	public interface ProgressListener {
		void onProgress(CollageExporter sender, float perc);
	}

	private PhotoCollage collage;
	private PhotoCollageRenderer renderer;
	/**
	 * Set to 0.5 in start, so renderer progress 0..1 is reported as 0..0.5 (renderer 0.8 becomes
	 * 0.4). A single 1.0 follows once the file has been written.
	 */
	private float progressScale;
	private boolean addToLibrary;
	private String title;
	private ProgressListener progressListener;
	private CompletionListener completionListener;
	private HandlerThread workerThread;
	/**
	 * Guards cancelled, which is written by cancel() on the caller's thread and read by
	 * checkCancelled() on the worker thread.
	 */
	private Object lock;
	private boolean cancelled;

	/**
	 * The thread is created here but started only in start(), so start may run once per exporter;
	 * a second Thread.start() throws IllegalThreadStateException.
	 */
	public CollageExporter(@NonNull Context context, @NonNull PhotoCollage collage, int size) {
		this.collage = collage;
		this.renderer = new PhotoCollageRenderer(context, collage, size, false);
		this.lock = new Object();
		this.workerThread = new HandlerThread("collage_exporter");
	}

	private void notifyProgress(float perc) {
		if (progressListener != null) {
			progressListener.onProgress(this, perc);
		}
	}

	/**
	 * Exceptions from the listener are caught and printed so that onCompleted still goes on
	 * to quit the worker thread.
	 */
	private void notifyFinished(MediaItem media, Throwable error) {
		if (completionListener != null) {
			try {
				completionListener.onCompleted(this, collage, media, error);
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * A configured file name is used as is, even if that file already exists. Without one,
	 * timestamped names are tried until one is free.
	 */
	private File createOutputFile() {
		File dir = AppConfigHolder.getAppConfig().getCollageExportDirectory();

		if (!dir.exists()) {
			dir.mkdirs();
		}

		String name = AppConfigHolder.getAppConfig().getCollageExportFileName();

		if (name != null) {
			return new File(dir, name);
		}
		else {
			File f;
			do {
				name = "IMG_COL_" + System.currentTimeMillis() + ".jpg";
				f = new File(dir, name);
			}
			while (f.exists());

			return f;
		}
	}

	/**
	 * The asset name comes from the collage signature, so the same collage always reserves the
	 * same cache entry.
	 */
	private File getCachedFile() {
        return AssetCacheManager.getInstance().reserveAsset(collage.getSignature() + ".jpg", -1L);
	}

	/**
	 * File size and global ID are first set from the given size. They are recomputed after the
	 * EXIF rewrite below; if that rewrite fails, the first values stay.
	 */
	public MediaItem createMediaItem(Device device, Bitmap bitmap, long size, String path) {
		MediaItem item = new MediaItem();
		Date date = new Date();

		String name = PathUtils.getFileName(path);

		item.setFileSize(size);
		item.setFileName(name);
		item.setGlobalPersistentID(GpidHelper.createGpid(name, size));
		item.setPersistentID(MediaScanner.getInstance().getSandboxUrl(path));
		item.setDeviceID(device.getDeviceID());
		item.setMediaType(65536);
		item.setAssetUrl(URL.fromFilePath(path));
		item.setArtworkURL(URL.fromFilePath(path));
		item.setAssetSource("collage_android");

		if (title != null) {
			item.setTitle(title);
		}

		item.setDateTaken(date);
		item.setLibraryInsertionDate(date);
		item.setLastPlayedDate(date);
		item.setLastModificationDate(date);
		item.setReleaseDate(date);
		item.setLocalFileLocation(17);
		item.setLocalFileOrigin(1024);
		item.setContainerFileType(14);
		item.setVideoWidth(bitmap.getWidth());
		item.setVideoHeight(bitmap.getHeight());

		try {
			ExifInterface exifInterface = new ExifInterface(path);

			exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, "RT_COLLAGE");
			exifInterface.setAttribute(ExifInterface.TAG_DATETIME,
				DateFormat.format("yyyy:MM:dd HH:mm:ss", date).toString());
			exifInterface.saveAttributes();

			// saveAttributes rewrites the file and changes its length, and the global ID depends
			// on that size.
			size = new File(path).length();
			item.setFileSize(size);
			item.setGlobalPersistentID(GpidHelper.createGpid(name, size));
		}
		catch (IOException x) {
			x.printStackTrace();
		}

		return item;
	}

	private void notifyCancelled() {
		if (completionListener != null) {
			try {
				completionListener.onCompleted(this, collage, null, new OperationCanceledException());
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * The flag is read under the lock, but the listener is notified outside it. A true result
	 * means cancellation was already reported with OperationCanceledException, so callers must not
	 * report again.
	 */
	private boolean checkCancelled() {
		boolean cancelled;

		synchronized (lock) {
			cancelled = this.cancelled;
		}

		if (cancelled) {
			notifyCancelled();
		}

		return cancelled;
	}

	// PhotoCollageRenderer.CompletionListener

	@Override
	public void onCompleted(PhotoCollageRenderer sender, Bitmap bitmap, Throwable error) {
		if (checkCancelled()) {
			workerThread.quit();
			return;
		}

		File file = addToLibrary ? getCachedFile() : createOutputFile();
		MediaItem media = null;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			// The stream is closed before file.length() is read, so the size covers every written
			// byte.
			fos.close();

			String path = file.getAbsolutePath();
			long size = file.length();

			if (addToLibrary) {
				media = createMediaItem(DeviceManager.getInstance().getTransientDevice(), bitmap, size, path);
			}
			else {
				// Paths on a local file device are imported into it; otherwise the item is only
				// attached to the transient device.
				LocalDevice device = DeviceManager.getInstance().getFileDeviceForPath(path);

				if (device != null) {
					media = createMediaItem(device, bitmap, size, path);
					device.importItem(media, null);
				}
				else {
					media = createMediaItem(DeviceManager.getInstance().getTransientDevice(), bitmap, size,
						path);
				}
			}
		}
		catch (Exception x) {
			error = x;
			x.printStackTrace();

			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException x2) {
					x2.printStackTrace();
				}
			}

			// On failure the reserved cache entry is marked invalid.
			if (addToLibrary) {
				try {
					AssetCacheManager.getInstance().validateAsset(file.getName(), false);
				}
				catch (Exception ignore) {}
			}
		}

		notifyProgress(1.0f);

		// This second check catches a cancel that arrived during writing. A library export is then
		// discarded and deleted, while a file export is still reported.
		if (!addToLibrary || !checkCancelled()) {
			notifyFinished(media, error);
		}
		else {
			file.delete();
		}

		// Every path through this method ends by quitting the looper, which lets the worker thread
		// exit.
		workerThread.quit();
	}

	// PhotoCollageRenderer.ProgressListener

	@Override
	public void onProgress(PhotoCollageRenderer sender, float perc) {
		notifyProgress(perc * progressScale);
	}

	// Exposed

	public void cancel() {
		// The flag and the renderer's cancel are set together under the lock, so checkCancelled
		// sees a consistent state.
		synchronized (lock) {
			cancelled = true;
			renderer.cancel();
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The fields are assigned before workerThread.start(), so the worker thread sees them once it
	 * runs.
	 */
	public void start(boolean addToLibrary, ProgressListener progressListener,
		CompletionListener completionListener) {
		this.addToLibrary = addToLibrary;
		this.progressListener = progressListener;
		this.completionListener = completionListener;
		this.progressScale = 0.5f;

		/* start rendering on worker thread */

		workerThread.start();

		Handler handler = new Handler(workerThread.getLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				renderer.render(CollageExporter.this, CollageExporter.this);
			}
		});
	}
}
