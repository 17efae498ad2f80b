/*
 * Answers the DeviceInfo questions from platform sources: Build constants, the default Locale and
 * TimeZone, the telephony service, the screen configuration, Settings.Secure, the account manager
 * and the package manager. Only the application context is kept, and every value is read again on
 * each call, with nothing cached.
 */
package androidplatform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

import app.dialog.DeviceInfo;

/**
 * The device as the Android platform describes it: build, locale, network operator and screen.
 */
public class AndroidDeviceInfo implements DeviceInfo {

    private final Context context;

    public AndroidDeviceInfo(Context context) {
        // Keeps the application context rather than the given one, so this object does not hold an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getUserAgent() {
        // This is the JVM's http.agent system property, and it is null when that property is not
        // set.
        return System.getProperty("http.agent");
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceId() {
        // The ANDROID_ID secure setting is read through the application's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getCarrier() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the carrier is an empty string, not null.
        return telephony != null ? telephony.getNetworkOperatorName() : "";
    }

    /**
     * A screen whose smallest side is at least 600 dp counts as a tablet.
     */
    @Override
    public boolean isTablet() {
        // For example, a phone whose smallest width is 411 dp is not a tablet, while a device at
        // exactly 600 dp is one.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    /**
     * Phones get the compact sign-in pages; tablets get the full ones.
     */
    @Override
    public boolean isReducedUi() {
        // The value is simply the inverse of isTablet, so both change together at the 600 dp
        // threshold.
        return !isTablet();
    }

    @Override
    public boolean isDesktop() {
        return false;
    }

    /**
     * The first Google account on the device; null when none can be read.
     */
    @Override
    public String getDefaultEmail() {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            // An empty account list gives null. A SecurityException, thrown when the app may not
            // read accounts, also gives null.
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getClientVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find the app's own package, the version is an empty
            // string.
            return "";
        }
    }

    @Override
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
