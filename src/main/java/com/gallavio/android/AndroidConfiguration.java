/*
 * Supplies the Android side of the client configuration. Raw values live in a private
 * SharedPreferences file, and strings are written through one shared editor. Byte arrays are
 * stored as Base642 text. Writes are committed at once or later by saveToStorage, depending on the
 * saveToStorage flag. The SyncML device description is built once from Build fields, the device id
 * and customization settings, and is then cached. The class also keeps the native address book
 * selection under three keys, and it builds the device id from the hardware serial, the ANDROID_ID
 * or a timestamp, always behind the customization's device id prefix.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.gallavio.util.rx.RxConfiguration;

import analytics.AnalyticsManager;
import app.codec.Base642;
import app.dialog.DeviceInfo;
import app.dialog.PlatformLocator;
import app.plugins.SourceManager;

/**
 * This class implements the client configuration for Android
 */
public class AndroidConfiguration extends Configuration {

    /**
     * Created lazily under the instance lock in getRxConfigurationInternal.
     */
    private RxConfiguration rxConfig;
    /**
     * Cache for getSyncConfiguration. Once set, it is returned as is, so later changes to the
     * device id or the wbxml setting are not reflected.
     */
    private SyncmlDeviceConfig deviceInfo;
    /**
     * One editor is reused for every write, so uncommitted puts build up until putStringInternal
     * or saveToStorage commits them.
     */
    private final SharedPreferences.Editor preferencesEditor;
    private final SharedPreferences preferences;

    public AndroidConfiguration(Context context,
                                 Customization customization,
                                 SourceManager sourceManager) {

        super(customization, sourceManager, context);

        preferences = context.getSharedPreferences("fnblPref", Context.MODE_PRIVATE);
        this.preferencesEditor = preferences.edit();
    }

    /**
     * @see Configuration#getUserAccount()
     */
    @Override
    public String getUserAccount() {
        // replaceAll treats the prefix as a regular expression and removes every match, not only a
        // leading one. For example, with prefix "ab" the stored id "ab12" gives "12". A null id is
        // returned as null.
        String uid = loadDeviceId();

        if (uid != null) {
            uid = uid.replaceAll(((AndroidCustomization)customization).getDeviceIdPrefix(), "");
        }

        return uid;
    }

    /**
     * @see com.gallavio.client.configuration.Configuration#getSyncConfiguration()
     */
    @Override
    public SyncmlDeviceConfig getSyncConfiguration() {
        // The first call's values are kept for the life of this object.
        if (deviceInfo != null) {
            return deviceInfo;
        }

        deviceInfo = new SyncmlDeviceConfig();

        // The device manufaturer (e.g. Apple)
        deviceInfo.setManufacturer(Build.MANUFACTURER);
        // The device model (e.g. iPhone)
        deviceInfo.setModel(Build.MODEL);
        // The device OS (e.g. 4.2.0)
        deviceInfo.setOsVersion(Build.VERSION.RELEASE+ "(" + Build.VERSION.SDK_INT + ")");
        // The device software version
        deviceInfo.setSoftwareVersion("2.0.1");
        // The device hardware version
        deviceInfo.setHardwareVersion(Build.FINGERPRINT);

        // Set the ID of the client
        if (deviceId == null) {
            // deviceId is an inherited field, so a generated id is kept there and reused by later
            // callers.
            deviceId = generateDeviceId();
        }
        deviceInfo.setDeviceId(deviceId);

        // Set the max message size
        deviceInfo.setMaxMessageSize(65536);

        // Set the supported data format
        deviceInfo.setUtcSupported(true);
        deviceInfo.setLargeObjectsSupported(true);
        deviceInfo.setNumberOfChangesSupported(true);

        deviceInfo.setWbxml(customization.useWbxml());

        // The model is read through getStore() rather than Build.MODEL. For a GT-I9000 both
        // download limits drop to 50; other models keep the SyncmlDeviceConfig defaults.
        String model = getStore().getModel();
        if ("GT-I9000".equalsIgnoreCase(model)) {
            if (Logger.isLoggable(Logger.INFO)) {
                Logger.info("AndroidConfiguration","Lowering download limits to 50 on GT-I9000");
            }
            deviceInfo.setDownloadLimit(50);
            deviceInfo.setLargeObjectDownloadLimit(50);
        }
        return deviceInfo;
    }

    /**
     * @see Configuration#getBytesValue(String, byte[])
     */
    @Override
    public byte[] getBytesValue(String key, byte[] defaultValue) {
        // An absent key returns defaultValue unchanged; a present value is decoded with Base642.
        byte[] result = defaultValue;
        String tmp = getRawValue(key);
        if (tmp != null) {
            result = Base642.decodeString(tmp);
        }
        return result;
    }

    @Override
    protected String getRawValue(String key) {
        return preferences.getString(key, null);
    }

    /**
     * @see com.gallavio.client.configuration.Configuration#getRxConfigurationInternal()
     */
    @Override
    public synchronized RxConfiguration getRxConfigurationInternal() {
        if (rxConfig == null) {
            rxConfig = RxConfiguration
                    .from(preferences)
                    .setEnabled(true);
        }
        return rxConfig;
    }

    /**
     * @see Configuration#putBytes(String, byte[])
     */
    @Override
    public void putBytes(String key, byte[] value) {
        putBytesInternal(key, value, true);
    }

    /**
     * @see Configuration#putBytesInternal(String, byte[], boolean)
     */
    @Override
    public void putBytesInternal(String key, byte[] value, boolean saveToStorage) {
        // Null or empty arrays are ignored, so any value stored earlier under the key stays in
        // place.
        if (value != null && value.length > 0) {
            String base64Data = new String(Base642.encode(value));
            putStringInternal(key, base64Data, saveToStorage);
        }
    }

    @Override
    public String getDeviceDescription() {
        // The result is the customization's user agent prefix, a space, and the fixed app version
        // string.
        StringBuilder deviceDescription = new StringBuilder(((AndroidCustomization)customization).getUserAgentPrefix());
        deviceDescription.append(" ");

        String appVersion = "2.0.1";
        deviceDescription.append(appVersion);

        return deviceDescription.toString();
    }

    /**
     * @see Configuration#putStringInternal(String, String, boolean)
     */
    @Override
    protected void putStringInternal(String key, String value,
            boolean saveToStorage) {
        // Without saveToStorage the value stays pending in the editor, and getRawValue reads from
        // preferences, so it does not see the value until a commit.
        preferencesEditor.putString(key, value);
        if (saveToStorage) {
            // commit writes synchronously on the calling thread.
            preferencesEditor.commit();
        }
    }

    /**
     * @see Configuration#saveToStorage()
     */
    @Override
    public void saveToStorage() {
        preferencesEditor.commit();
    }

    /**
     * @see Configuration#containsKey(String)
     */
    @Override
    protected boolean containsKey(String key) {
        return preferences.contains(key);
    }

    public String getNativeAddressbookName() {
        return getStringValue("CONF_KEY_NATIVE_ADDRESSBOOK_NAME", null);
    }

    @Override
    protected String generateDeviceId() {
        // Example with prefix "p", serial "S1" and ANDROID_ID "A2" below API 28: the builder holds
        // "S1", then "S1A2", then "pS1A2". From API 28 on, only ANDROID_ID is used.
        StringBuilder deviceId = new StringBuilder();

        // When Android API version is < 28
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {

            // Get the device serial
            String serial = android.os.Build.SERIAL;
            if (StringUtil.isNotBlank(serial)) {
                deviceId.append(serial);
            } else {
                // A missing value is only reported to analytics; generation continues with the
                // next source.
                AnalyticsManager.monitor.trackEvent(Event.HW_SERIAL_NUMBER_NOT_FOUND);
            }
        }

        // Get the ANDROID_ID
        String androidID = getAndroidId();
        if (StringUtil.isNotBlank(androidID)) {
            deviceId.append(androidID);
        } else {
            AnalyticsManager.monitor.trackEvent(Event.ANDROID_ID_NOT_FOUND);
        }

        if (deviceId.length() == 0) {
            // Neither serial nor android id available: fall back to a
            // timestamp based id
            deviceId.append("ts").append(System.currentTimeMillis());
        }
        // The prefix is added in every case, including the timestamp fallback; getUserAccount
        // strips it again.
        deviceId.insert(0, ((AndroidCustomization) customization).getDeviceIdPrefix());

        return deviceId.toString();
    }

    public String getNativeAddressbookType() {
        return getStringValue("CONF_KEY_NATIVE_ADDRESSBOOK_TYPE", null);
    }

    @Override
    protected DeviceInfo createCacheStore() {
        return PlatformLocator.getDeviceInfo();
    }


    public int getNativeAddressbookAvailable() {
        // Returns 2 when nothing is stored. setNativeAddressbook stores 1 when an address book is
        // chosen and 0 when it is null.
        return getIntValue("CONF_KEY_NATIVE_ADDRESSBOOK_AVAILABLE", 2);
    }

    // Return true if the native address book has already been selected
    public boolean hasNativeAddressbook() {
        return (getNativeAddressbookName() != null && getNativeAddressbookType() != null);
    }

    public void setNativeAddressbook(String addressbook, String accountType) {
        // A null address book leaves any earlier name and type keys in place and only sets
        // availability to 0, so hasNativeAddressbook can still return true.
        if (addressbook != null) {
            putString("CONF_KEY_NATIVE_ADDRESSBOOK_TYPE", accountType);
            putString("CONF_KEY_NATIVE_ADDRESSBOOK_NAME", addressbook);
            setNativeAddressbookAvailable(1);
        } else {
            setNativeAddressbookAvailable(0);
        }
        notifyChanged();
    }

    public void setNativeAddressbookAvailable(int availability) {
        putInt("CONF_KEY_NATIVE_ADDRESSBOOK_AVAILABLE", availability);
    }

    @Override
    protected boolean shouldNotifyAsync() {
        // True only on the main thread. On a thread without a Looper, myLooper returns null, which
        // never equals the main looper.
        Looper mainLooper = Looper.getMainLooper();
        Looper threadLooper = Looper.myLooper();
        return mainLooper == threadLooper;
    }
}
