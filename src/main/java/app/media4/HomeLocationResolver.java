package app.media4;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Resolves location names for media items that carry coordinates but no
 * location name. Names are taken from already named items with the same
 * global persistent id, or from recently seen locations close by.
 * 
 * Items are processed in batches on a low-priority background thread.
 * Also keeps the home location setting.
 */
public class HomeLocationResolver implements NotificationHandler {
	
	private final static String LOG_NAMESPACE = "RP-MediaLibrary";
	
	/**
	 * Caps both the query batch and the initial capacity of pendingItems.
	 */
	private final static int MAX_PLACES_PER_REQUEST = 50;	
		
	/**
	 * Wait before each resolve pass.
	 */
	private final static int RESOLVER_WAIT_MILLIS = 3000;
	/**
	 * Wait while the library is busy or the app is in the background; half of it is used at thread
	 * start.
	 */
	private final static int RESOLVER_PAUSE_MILLIS = 5000;
	
	private static HomeLocationResolver instance = null;
	
	private final Object resolverLock = new Object();
	/**
	 * Guards pendingCount and resolvedCount.
	 */
	private final Object countLock = new Object();
	
	/**
	 * Time the resolver thread last stopped; restarts are throttled against it.
	 */
	private long lastRunTime;
	
	/**
	 * Items saved since the last change notification.
	 */
	List<MediaItem> pendingItems = new ArrayList<MediaItem>(MAX_PLACES_PER_REQUEST);
	
	private boolean resolveStarted;
	
	private ResolverThread resolverThread = null;
	
	/**
	 * Used to signal completion of resolve pass
	 */
	private int pendingCount = -1;
	/**
	 * Both counts start at -1; isPendingEmpty treats any value up to 0 as empty.
	 */
	private int resolvedCount = -1;

	private Locations recentLocations;
	
	private Location homeLocation = null;
	private Location pendingLocation = null;
	
	private boolean homeLocationEnabled = PreferenceStore.getBoolean2("HomeLocation_enabled", true);
	
	private boolean useAutomaticLocation;
	
	/**
	 * Pending delayed resolve request.
	 */
	private Timer scheduledTimer = null;
	
	private boolean inBackground;

	/**
	 * Private constructor.
	 */
	private HomeLocationResolver()
	{
		recentLocations = new Locations();

		// With automatic location off, the stored home is read from the manual key;
		// setHomeLocation writes the automatic key.
		useAutomaticLocation = PreferenceStore.getBoolean2("HomeLocation_use_automatic", true);

		if(useAutomaticLocation)
			homeLocation = (Location)PreferenceStore.getObject("HomeLocation", null);
		else
			homeLocation = (Location)PreferenceStore.getObject("HomeLocation_manual_setting", null);
		
		// Suspend, resume and library change notifications arrive in handleNotification.
		NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
		NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
		NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
		
	}
	
	/**
	 * Returns single instance of ourself.
	 * 
	 * @return The single HomeLocationResolver instance.
	 */
	public synchronized static HomeLocationResolver getInstance()
	{
		// Synchronized, so concurrent first calls create a single instance.
		if(instance == null)
			instance = new HomeLocationResolver();
		
		return instance;
	}

	public Location getHomeLocation()
	{
		return homeLocation;
	}
	
	public void setHomeLocation(Location home)
	{
		PreferenceStore.putObject("HomeLocation", home);
		
		homeLocation = home;
	}

	public boolean isResolverRunning()
	{
		return resolverThread != null && resolverThread.isRunning();
	}
	
	/**
	 * Kick off the resolve thread if it is not already running.
	 */
	public void requestResolve()
	{
		// Within 5000 ms of the last stop, the rest of the wait is scheduled instead; a stop 1200
		// ms ago gives 3800. While lastRunTime is still 0 the first call runs at once.
		long timeSinceLastRun = System.currentTimeMillis() - lastRunTime;
		
		if(timeSinceLastRun < 5000)
		{
			scheduleResolve(5000 - timeSinceLastRun);
			return;
		}
		
		boolean startResolve = true;
		
		// A new thread is started only when the tracked one is not running.
		if( resolverThread != null && resolverThread.isRunning() )
			startResolve = false;
		
		if(startResolve)
		{
			resolveStarted = true;
			resolverThread = new ResolverThread();
			resolverThread.start();
		}
	}
	
	/**
	 * Queries up to 50 of the newest items that have coordinates but no
	 * location name, restricted to matching devices when there are any.
	 */
	private List<MediaItem> queryUnresolvedItems()
	{
		MediaPropertyQuery query = new MediaPropertyQuery(0);

		query.setLimit(0, MAX_PLACES_PER_REQUEST);
		
		query.addPredicate(new MediaPropertyPredicate(null, MediaEntity.PROPERTY_LOCATION_NAME, 0));
		query.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
		query.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));

		SortDescriptor desc = new SortDescriptor(MediaEntity.PROPERTY_RELEASE_DATE, false);
		query.setDefaultSortOrder(desc);
		
 		// The device filter is added only when some devices match; otherwise items from all
 		// devices are queried.
 		List<Device> devices = DeviceManager.getInstance().getDevicesMatching(33795);
		if(devices != null && devices.size() > 0)
		{
			List<String> deviceIds = new ArrayList<String>(devices.size());
			for (Device device: devices) {
				deviceIds.add(device.getDeviceId());
			}
			query.addPredicate(new MediaPropertyPredicate(deviceIds, MediaEntity.PROPERTY_DEVICE_ID, 5));
		}

		return MediaLibrary.getInstance().<MediaItem>queryEntitiesQuietly(query);
	}
	
	/**
	 * Applies known locations to the items and saves the updated ones.
	 * Returns the items that still have no location name.
	 */
	private List<MediaItem> resolveItems(List<MediaItem> items)
	{
		// Persistent-id matches go first because they add to recentLocations, which the nearby
		// pass then searches.
		List<MediaItem>	resolved = matchByPersistentId(items);
		queueAll(resolved);
		
		resolved = resolveByNearbyLocation(items);
		queueAll(resolved);
		
		// Items named by either pass are left out.
		return filterUnnamed(items);
	}
	
	/**
	 * Runs one resolve pass. Returns false when there was nothing to process.
	 */
	public boolean resolvePending()
	{
		List<MediaItem> allItems = queryUnresolvedItems();
		List<MediaItem> unresolved = resolveItems(allItems);
		
		// Counts the items still without a name.
		int resolved = unresolved.size();
		
		// ResolverThread waits on resolverLock while this count is above zero.
		setPendingCount(resolved);
		resetResolved();
		
		if(resolved > 0)
		{
			onItemsResolved(unresolved);
		}
		else
		{
			// Do we have any work left or are we done?
			if(allItems.size() == 0)
				return false;			// done
			
			// everything in this batch got a name: announce the saved items
			flushPendingItems();
		}
		
		return true;
	}

	/**
	 * Schedules a delayed resolve request.
	 */
	private void scheduleResolve(long afterMilliSecs)
	{
		// Only one delayed request is kept; calls made while one is pending are dropped.
		if(scheduledTimer == null)
		{
			scheduledTimer = new Timer();
			scheduledTimer.schedule( new TimerTask()
			{
				@Override
				public void run()
				{
					// Cleared before the call so requestResolve can schedule a new delay.
					scheduledTimer.cancel();
					scheduledTimer = null;
					requestResolve();
				}
				}
			, afterMilliSecs );
		}
	}
	
	/**
	 * No lookup follows for these items, so none stays pending and the resolver thread goes on.
	 */
	private void onItemsResolved(List<MediaItem> items)
	{
		setPendingCount(0);
	}
	
	@Override
	public void handleNotification(String aName, Object who, Object info)
	{
		switch(aName)
		{
			case "app.suspend.background.activity":
				// Read by ResolverThread.hasPendingWork to pause polling.
				inBackground = true;
				break;
			
			case "app.resume.background.activity":
				inBackground = false;
				break;

			case "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE":
				// Ignored unless a resolve has started and the resolver is idle.
				if(who instanceof MediaLibraryNotification && resolveStarted && !isResolverRunning() )
				{
					MediaLibraryNotification notification = (MediaLibraryNotification)who;

					boolean resolveAgain = false;
					
					List<?> items = notification.getPrimaryItems();
					
					if(items != null)
					{
						for (Object entity: items)
						{
							// A non-zero longitude counts as having coordinates.
							if(entity instanceof MediaItem && 
								((MediaItem)entity).getLongitude() != 0.0 && 
								((MediaItem)entity).getLocationName() == null)
							{
								resolveAgain=true;
								break;
							}
						}
					}
					
					// restart the resolver when items with coordinates but without a name were added
					if(resolveAgain)
					{
						RtLog2.debug( LOG_NAMESPACE, "We need to resolve more entities, since some were added without a name.");
						requestResolve();
					}				
				}
				break;
		}
	}
	
	public void resolveLocation(Location location)
	{
		MediaItem item = new MediaItem();
		
		item.setLatitude(location.getLatitude());
		item.setLongitude(location.getLongitude());
		
		List<MediaItem> items = new ArrayList<MediaItem>(1);
		items.add(item);
		
		// This list holds the item only if a nearby known location named it.
		List<MediaItem> unresolved = resolveByNearbyLocation(items);
		// Without a nearby match, the location is kept for the resolver thread unless a resolve
		// has started.
		if(unresolved.size() > 0)
			setHomeLocation( new Location(unresolved.get(0)) );
		else if (!resolveStarted)
			pendingLocation = location;
	}

	/**
	 * Sends a change notification for the saved items and starts a new batch.
	 */
	private void flushPendingItems()
	{
		int count = pendingItems.size();
		if(count > 0)
		{
			addResolved(count);
			MediaLibraryNotification.notifyChangedItems(pendingItems, this, null);
			// A new list is made instead of clearing, so the list passed to notifyChangedItems is
			// not changed afterwards.
			pendingItems = new ArrayList<MediaItem>(MAX_PLACES_PER_REQUEST);
			
			RtLog2.debug( LOG_NAMESPACE, "Resolved n = " + count + " in suplemental GEO location lookup");
		}
	}
	
	/**
	 * Check MediaLibrary for named entities with persistent ids matching 
	 * the ones in the list. On a match the place data is copied onto the
	 * item from the list.
	 * Return list will contain the updated items.
	 */
	private List<MediaItem> matchByPersistentId(List<MediaItem> items)
	{
		List<MediaItem> resolved = new ArrayList<MediaItem>();
		
		List<String> persistentIds = new ArrayList<String>();
		
		for (MediaItem item: items) {
			String persistentId = item.getGlobalPersistentID();
			if( persistentId!=null ) 
			{
				persistentIds.add(persistentId);
			}
		}
		
		if ( persistentIds.size() > 0 ) {
			MediaPropertyQuery query = new MediaPropertyQuery(0);
			
			query.addPredicate(new MediaPropertyPredicate(null, MediaEntity.PROPERTY_LOCATION_NAME, 2));
			query.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
			query.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));
			query.addPredicate(new MediaPropertyPredicate(persistentIds, MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, 5));
			
			List<MediaItem> withPlaces = MediaLibrary.getInstance().<MediaItem>queryEntitiesQuietly(query);
			if(withPlaces.size() > 0)
			{
				HashMap<String, MediaEntity> map = new HashMap<String, MediaEntity>();
				
				for (MediaItem item: items) 
				{
					// Items without a persistent id map under null and never match a named item.
					map.put( item.getGlobalPersistentID(), item);
				}
				
				// re-apply
				for (MediaItem item: withPlaces) 
				{
					MediaItem pendingItem = (MediaItem)map.get(item.getGlobalPersistentID());
					
					if(pendingItem != null)
					{
						pendingItem.copyLocationFrom(item, false);
						
						resolved.add(pendingItem);
						// Remembered so the nearby pass can reuse the place for items with close
						// coordinates.
						addRecentLocation(item);
					}
				}
			}
		}	
	
		return resolved;
	}
	
	/**
	 * Tries to resolve places from recently seen locations close to the
	 * coordinates of the unnamed items.
	 * @return list of items that got a location applied
	 */
	private List<MediaItem> resolveByNearbyLocation(List<MediaItem> items)
	{
		List<MediaItem> resolved = new ArrayList<MediaItem>();
		
		for (MediaItem item: items) 
		{
			if(item.getLocationName() == null)
			{
				Location location = new Location(item);

				Location fromTo = recentLocations.findNearby(location, 0.5);
				if(fromTo != null )
				{
					item.applyLocation(fromTo, false);
					resolved.add(item);
				}
			}
		}
		
		return resolved;
	}
	
	private void queueForGeoLookup(MediaItem item)
	{
		// Only items that got a name are saved and announced; the others stay for a later pass.
		if(item.getLocationName() != null)
		{
			if(item.getLocationCity() == null &&
					item.getLocationRegion() == null &&
					item.getLocationCountry() == null)
			{
				RtLog2.info( LOG_NAMESPACE, "!!getplaces  EMPTY data for  : " + item);
			}
			
			MediaLibrary.getInstance().saveEntityNow(item);
			
			pendingItems.add( item );
		}
	}
	
	private boolean isPendingEmpty()
	{
		boolean empty = true;
		
		synchronized (countLock)
		{
			empty = pendingCount <= 0;
		}
		
		return empty;
	}
	
	private void addRecentLocation(MediaItem item)
	{
		// At 50 entries the whole set is replaced rather than trimming the oldest.
		if (recentLocations.size() >= 50) {
			recentLocations = new Locations();
		}
		recentLocations.add( new Location(item) );
	}

	/**
	 * Returns the items that still have no location name.
	 * 
	 * @param items	items to check
	 * @return list of unnamed items
	 */
	private List<MediaItem> filterUnnamed(List<MediaItem> items)
	{
		List<MediaItem> unResolved = new ArrayList<MediaItem>(items.size());
		
		for (MediaItem item: items) 
		{
			if(item.getLocationName() == null )
				unResolved.add(item);
		}
		
		return unResolved;
	}
	
	private void queueAll(List<MediaItem> items)
	{
		for (MediaItem mediaItem: items)
			queueForGeoLookup(mediaItem);
	}

	private void setPendingCount(int pending)
	{
		synchronized (countLock)
		{
			pendingCount = pending;
		}
	}
	
	private void addResolved(int n)
	{
		synchronized (countLock)
		{
			resolvedCount += n;
		}
	}
	
	private void resetResolved()
	{
		synchronized (countLock)
		{
			resolvedCount = 0;
		}
	}
	
	/**
	 * Background thread that periodically queries the MediaLibrary for
	 * MediaItems that should be decorated with places information. 
	 * <P>
	 * It pauses while the library has active tasks or the app is in the
	 * background, and stops once a pass finds nothing to process.
	 *
	 */
	private class ResolverThread extends Thread
	{
		/**
		 * Stays true until stopRunning; isResolverRunning relies on it.
		 */
		private boolean running = true;

		public boolean isRunning()
		{
			return running;
		}
		
		public void stopRunning()
		{
			// lastRunTime feeds the 5000 ms restart throttle in requestResolve.
			running = false;
			lastRunTime = System.currentTimeMillis();
		}
		
		public boolean hasPendingWork()
		{
			return MediaLibrary.getInstance().getActiveTaskCount() > 0 || inBackground;
		}
		
		@Override
		public void run()
		{
			try {
				// Runs at minimum priority so resolving competes less with other threads.
				setPriority(Thread.MIN_PRIORITY);
				
				// yield, to let the system startup
				sleep(RESOLVER_PAUSE_MILLIS / 2);
				
				// continuous loop, with sleep
				while(isRunning())
				{
					// A location kept by resolveLocation is retried here once, even while polling
					// is paused.
					if(pendingLocation != null)
					{
						Location newLocation = pendingLocation;
						pendingLocation = null;
						
						resolveLocation(newLocation);
					}
					
					if(hasPendingWork())
					{
						sleep(RESOLVER_PAUSE_MILLIS);
						continue;
					}
					
					// pause between polling requests
					sleep(RESOLVER_WAIT_MILLIS);
					
					if(!isRunning())
						continue;
					
					// A pass that finds no candidate items ends the thread.
					if(!resolvePending())
						stopRunning();
					
					// Re-checked so a stopped thread skips the wait.
					if(!isRunning())
						continue;
					
					// wait loop
					synchronized(resolverLock)
					{
						while(!isPendingEmpty() && isRunning())
						{
							resolverLock.wait();
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the thread after logging.
				RtLog2.errorWithCause(LOG_NAMESPACE, "GEO Location Resolver thread failed with exception ", e);
			}
		}
	}
}
