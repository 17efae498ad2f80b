/*
 * Process-wide singleton that links media scanning to app lifecycle notifications.
 * registerForScanEvents subscribes to suspend, resume and scan-completed notifications, then
 * requests a flash scan. handleNotification sends the first two to MediaScanner suspend or resume,
 * and the third to handleScanCompleted, which sets flashScanDone when the completed scan's tag is
 * the flash token. release unsubscribes and drops the instance, so the next getInstance builds a
 * new one.
 */
package app.media4;

import com.altarel.IMP.scanner.MediaScanner;

import java.util.Date;
import java.util.Map;

public final class MediaScanController implements NotificationHandler
{
	private boolean activityCreated;
	
	private boolean inGallery;
	
	private boolean flashScanDone;
	
	private static MediaScanController instance = null;
	
	private MediaScanController() 
	{
     }
     
	/**
	 * The observers are removed before the reference is cleared, so the instance that was
	 * subscribed is the one that gets unsubscribed.
	 */
	public static synchronized void release()
	{	
		if (instance != null)
		{
			instance.unregisterFromScanEvents();
			
			instance = null;
		}
	}
	
	private synchronized void handleScanCompleted( Map<String, Object> dataDictionary )
	{
		Object scanTokenData = dataDictionary.get( "scan.tag" );
		// A tag that is missing or not a String becomes null, and the scan is only logged and then
		// ignored.
		String scanToken = ((scanTokenData instanceof String) ? (String)scanTokenData : null);
		
		log( "onScanCompleted(" + scanToken + ")" );
		
		if ( scanToken == null ) {
			return;
		}
		
		if (scanToken == "flash_scan_token")
		{
			flashScanDone = true;
		}
	}
	
	public static synchronized MediaScanController getInstance(){
        if (instance == null) {
            instance = new MediaScanController();
        }

		return instance;		
	}
	
	private synchronized void unregisterFromScanEvents(){
		
		log( "onDestroyActivity" );
		
		NotificationCenter.getInstance().removeObserver(this, "app.suspend.background.activity");
		NotificationCenter.getInstance().removeObserver(this, "app.resume.background.activity");
		NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan" );
	
		activityCreated = false;
	}
	
	private void resumeScan()
	{
		log( "onResumeActivity" );
		
		MediaScanner.getInstance().resume();
	}
	
	private void suspendScan()
	{
		log( "onSuspendActivity" );
		
		MediaScanner.getInstance().suspend();
	}

    void log(String str)
	{
		RtLog2.info("RP-MediaScanner", str);
	}
	
	public void registerForScanEvents()
	{
		log( "onCreateActivity" );

		// The observers are added before the flash scan is requested, so a completion notification
		// carrying its tag finds this handler already registered.
		activityCreated = true;
		
		NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
		NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
		
		NotificationCenter.getInstance().addObserver(this, "scanner.did.scan");
		
		MediaScanner.getInstance().requestFlashScan2( "flash_scan_token" );
	}
	
	public synchronized void enterGallery()
	{
		log( "onEnterGallery" );
		
		inGallery = true;
	}
	
	public synchronized void exitGallery()
	{		
		log( "onExitGallery" );
		
		inGallery = false;
	}

	@Override
	public void handleNotification( String notificationName, Object observedObject, Object userData )
	{     
		if ( notificationName == "app.suspend.background.activity" )
		{
			suspendScan();
		}
		else if ( notificationName == "app.resume.background.activity" )
		{
			resumeScan();
		}
		else if ( notificationName == "scanner.did.scan" )
		{
			// observedObject is expected to be a map that may carry the scan tag under "scan.tag".
			handleScanCompleted( (Map<String, Object>)observedObject );
		}
	}

	public void restartScan()
	{
		log( "onRestartActivity()" );
		
		activityCreated = true;

		// While in the gallery, the current time in milliseconds is stored under this preference
		// key before the incremental scan is requested.
		if ( inGallery )
		{
	    	PreferenceStore.putLong( "most_recent_release_date_shown", (new Date()).getTime() );
		}
		
		// This scan uses its own token, which handleScanCompleted does not match, so it never sets
		// flashScanDone.
		MediaScanner.getInstance().requestIncrementalScan2( 3, "incr_scan_token");
	}

	public void stopScan()
	{
		log( "onStopActivity" );

		activityCreated = false;
	}
	
}
