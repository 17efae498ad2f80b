package app.cast;

import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;

import app.cast2.ChromecastController;
import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Cast;
import com.gallavio.util.Logger;

/**
 * Helper class for Chromecast related menu
 * events
 *
 */
public class ChromecastMenuHelper {

    /**
     * Shows the chromecast item in the menu only for a chromecast device and sets
     * the route selector and the dialog factory of its action provider
     * @param cast
     * @param item
     */
    private static void updateChromecastItem(Cast cast, MenuItem item) {
        // cast must not be null when item is present. A cast whose isPlaying2 is false, such as
        // the null controller, hides the item.
        if(item != null && cast.isPlaying2()){
            if(cast.getDeviceName().equals("chromecast")) {
                item.setVisible(true);

                // Assumes any cast reporting the device name "chromecast" is a
                // ChromecastController; any other type throws ClassCastException here.
                ChromecastController chromecast = (ChromecastController) cast;
                // The menu item must be declared with a MediaRouteActionProvider for this cast and
                // the calls below to succeed.
                MediaRouteActionProvider mediaRouteMenuItem = (MediaRouteActionProvider)MenuItemCompat.getActionProvider(item);

                MediaRouteSelector selector = chromecast.getRouteSelector();
                //Without a route selector the item is hidden
                if(selector == null){
                    if(Logger.isLoggable(1)) {
                        Logger.info("MenuCastController","MediaRouteSelector for ChromeCast is null: launch startMediaDiscovery and set menu item visibile to false");
                    }
                    chromecast.pause();
                    item.setVisible(false);
                    return;
                }
                mediaRouteMenuItem.setRouteSelector(selector);

                if(chromecast.createDialogFactory() != null){
                    mediaRouteMenuItem.setDialogFactory(chromecast.createDialogFactory());
                }
            }else{
                item.setVisible(false);
            }
        }else if(item != null){
            item.setVisible(false);
        }

    }
    
    /**
     * Configures the item that will trigger the chromecast dialog fragment, 
     * the item used is retrieved as a MediaRouteMenuItem from the Menu passed as parameter 
     * @param menu
     */
    public static MenuItem setupChromecastItem(Menu menu, Cast cast) {

        // Get the Chromecast item from the Menu
        MenuItem item = menu.findItem(R.id.media_route_menu_item_chromecast);
        // item is null when the menu has no chromecast entry; then nothing changes and null is
        // returned.
        updateChromecastItem(cast, item);
        return item;
    }
    
    public static boolean isChromecastItem(MenuItem item){
        return  (item.getItemId() == R.id.media_route_menu_item_chromecast);
    }
    
    
    /**
     * Remove the chromecast menuItems from the menu passed
     * @param menu
     */
    public static void removeChromecastItems(Menu menu){

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if(isChromecastItem(item)){
                menu.removeItem(item.getItemId());
            }
        }

    }
}
