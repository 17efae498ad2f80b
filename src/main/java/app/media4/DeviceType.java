/*
 * Classifies the running device once as phone, tablet or TV and caches the answer in a lazily
 * created singleton. The constructor reads the application context from ApplicationState, so the
 * first getInstance call must come after that state holds a context. The three is-methods then
 * only compare the stored class.
 */
package app.media4;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.altarel.IMP.ui.application.ApplicationState;

public class DeviceType
{
    
    private static DeviceType instance;
    
    private static final int SIZE_PHONE = 0;
    
    private static final int SIZE_TABLET = 1;
    
    private static final int SIZE_TV = 2;
    
    private byte deviceClass;
    
    private DeviceType()
    {
        Context context = ApplicationState.getInstance().getApplicationContext();
        
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        int widthPixels;
        int heightPixels;
        float scaleFactor = metrics.density;
        float widthDp;
        deviceClass = SIZE_PHONE;
        
        // TV wins outright: either the TV system feature is present, or the device is from Amazon
        // with a model starting with AFT. Such devices skip the size test below.
        if (context.getPackageManager().hasSystemFeature("com.google.android.tv")
            || Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT"))
        {
            deviceClass = SIZE_TV;
        }
        
        if (deviceClass == SIZE_PHONE)
        {
            widthPixels = metrics.widthPixels;
            heightPixels = metrics.heightPixels;
            
            // PORTRAIT
            if (widthPixels < heightPixels)
            {
                widthDp = widthPixels / scaleFactor;
            }
            else
            // LANDSCAPE
            {
                widthDp = heightPixels / scaleFactor;
            }
            
            if ((int) widthDp >= 450)
            {
                deviceClass = SIZE_TABLET;
            }
        }
    }
    
    public static DeviceType getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceType();
        }
        
        return instance;
    }
    
    public boolean isPhone()
    {
        return deviceClass == SIZE_PHONE;
    }
    
    public boolean isTablet()
    {
        return deviceClass == SIZE_TABLET;
    }
    
    public boolean isTv()
    {
        return deviceClass == SIZE_TV;
    }
}
