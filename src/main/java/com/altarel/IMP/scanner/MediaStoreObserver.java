/*
 * Turns MediaStore change notifications into incremental scan requests on the scanner. A change
 * URI maps to bit 1 for video, 2 for images or 4 for audio; a null or other URI requests all three
 * (7). With a null handler, the platform calls onChange directly on the notifying thread.
 */
package com.altarel.IMP.scanner;

import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;

import app.media4.RtLog2;

final class MediaStoreObserver extends ContentObserver
{
	private volatile int suspendCount;
	private MediaScanner scanner;
	
	public MediaStoreObserver(MediaScanner scanner)
    {
		super(null);
		this.scanner = scanner;
	}

	private void logChange(String message)
    {
		RtLog2.info("RP-MediaScanner", message);
    }

	/**
	 * pause and resume nest: notifications are dropped, not queued, while pauses outnumber
	 * resumes, so each pause needs a matching resume.
	 */
	public synchronized void resume()
	{
		suspendCount--;
	}
	
	public synchronized void pause()
	{
		suspendCount++;
	}

	@Override
    public void onChange(boolean selfChange)
	{
		onChange(selfChange, null);
    }

	@Override
	public void onChange(boolean selfChange, Uri uri) 
	{
		synchronized (this)
		{
			if (suspendCount > 0)
			{
				return;
			}
		}
		
		logChange("onChange(" + selfChange +", " + uri +")");
		
		int changedTypes = 0;
		
		if (uri != null)
		{
			if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
			{
				changedTypes = 1;
			}
			else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
			{
				changedTypes = 2;
			}
			else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
			{
				changedTypes = 4;
			}
		}
		
		// Unknown change: rescan videos, photos and music
		if (changedTypes == 0)
		{
			changedTypes = 7;			
		}
		
		scanner.requestIncrementalScan2(changedTypes, null);
	}
}
