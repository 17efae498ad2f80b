package app.media4;

/**
 * Implemented by observers registered through NotificationCenter.addObserver.
 */
public interface NotificationHandler {
	
	/**
	 * This will be called when notifications that are 
	 * subscribed to occur. 
	 */
	public void handleNotification(String notification, Object sender, Object properties);
	
}
