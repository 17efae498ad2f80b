/*
 * A lazily created singleton that picks the cast implementation. When the customization supplies a
 * non-blank Chromecast API id, it returns the shared ChromecastController; otherwise it returns a
 * new NullCastController.
 */
package app.cast;

import android.content.Context;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import app.cast2.ChromecastController;

public class CastProvider {
    private static CastProvider instance;

    private CastProvider() { }

    public static CastProvider getInstance() {
        if (instance == null) {
            instance = new CastProvider();
        }
        return instance;
    }

    public Cast createCast(Context context)
    {
        Cast cast;
 
        String chromeCast = Controller.getInstance().getCustomization().getChromecastCastApiId();
 
        if (StringUtil.isNotBlank(chromeCast)) {
            final ChromecastController chromecastController = ChromecastController.getInstance();
            
            // A null context skips initialization, and the controller is returned in whatever
            // state it already has.
            if (context != null) {
                chromecastController.initialize(context);
            }
            
            cast = chromecastController;
        } else {
            cast = new NullCastController();
        }

        return cast;
    }
}
