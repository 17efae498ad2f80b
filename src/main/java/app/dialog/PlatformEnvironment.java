/*
 * Lazily creates and caches one PlatformInfo by instantiating PlatformEnvironmentImpl
 * reflectively. Offers static shortcuts to three of its values.
 */
package app.dialog;

import com.gallavio.platform.PlatformEnvironmentImpl;

public class PlatformEnvironment {

    private static PlatformInfo instance;

    private static PlatformInfo createEnvironment() {        
        try {
            // Any exception, including a failed cast to PlatformInfo, is rethrown as
            // IllegalStateException.
            return (PlatformInfo) PlatformEnvironmentImpl.class.newInstance();
        } catch (Exception e) {        
            throw new IllegalStateException("Can't find com.gallavio.platform.PlatformEnvironmentImpl class");
        }
    }
    
    public static PlatformInfo getEnvironment() {
        if (instance == null) {
            // Created on the first call; later calls reuse it.
            instance = createEnvironment();
        }
        return instance;        
    }
    
    public static String getFileProviderAuthority() {
        return getEnvironment().getFileProviderAuthority();
    }

    public static String getVendor() {
        return getEnvironment().getVendor();
    }

    public static String getCachePath() {
        return getEnvironment().getCachePath();
    }
}
