/*
 * Keeps the SAPI validation key in the plugin BaseStore behind a lazily created singleton and
 * caches it in memory. Writes pass the key through Aessifier.aessify and record in
 * SAPI_VALIDATION_KEY_ENCRYPTED whether that succeeded, so reads know whether to apply unaessify.
 * Blank stored values read back as null. The public accessors synchronize on the store, so the
 * cache and the stored entries change together.
 */
package app.network;

import androidx.annotation.NonNull;

import app.store.BaseStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.security.Aessifier;
import com.gallavio.util.NonFatalErrorReporter;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.StringUtil;

import java.util.Optional;

/**
 * Wrapper of the {@link BaseStore}
 */
public class SapiKeyStore {
    private static SapiKeyStore instance;
    private final BaseStore store;
    private String cachedKey;
    private NonFatalErrorReporter errorReporter;

    private SapiKeyStore(@NonNull BaseStore baseStore, @NonNull NonFatalErrorReporter errorReporter) {
        this.store = baseStore;
        this.errorReporter = errorReporter;
    }

    private String nullIfEmpty(String value) {
        return StringUtil.isBlank(value) ? null : value;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SapiKeyStore getInstance() {
        if (instance == null) {
            instance =  new SapiKeyStore(Controller.getInstance().getPlugin(),
                    NonFatalError.create("SapiStore", "encrypt validation key"));
        }
        return instance;
    }

    /**
     * Returns null when the key is absent or blank; if unaessify fails, the failure is reported
     * and the stored value is returned unchanged.
     */
    private String readValidationKey(BaseStore store) {
        Optional<String> key = store.getOptional("SAPI_VALIDATION_KEY", String.class);
        boolean encrypted = store.getOrDefault("SAPI_VALIDATION_KEY_ENCRYPTED", Boolean.class, false);

        if (key.isPresent()) {
            String storedKey = key.get();
            if (encrypted) {
                try {
                    return nullIfEmpty(Aessifier.unaessify(storedKey));
                } catch (Exception e) {
                    NonFatalError.create("SapiStore", "decrypt validation key").recordException(e);
                    return nullIfEmpty(storedKey);
                }
            } else {
                return nullIfEmpty(storedKey);
            }
        } else {
            return null;
        }
    }

    private void storeValidationKey(String value, BaseStore store) {
        // here we always assume an encryption is required
        try {
            store.put("SAPI_VALIDATION_KEY", Aessifier.aessify(value));
            store.put("SAPI_VALIDATION_KEY_ENCRYPTED", true);
        } catch (Exception e) {
            store.put("SAPI_VALIDATION_KEY", value);
            store.put("SAPI_VALIDATION_KEY_ENCRYPTED", false);
            errorReporter.recordException(e);
        }
    }

    public String getValidationKey() {
        synchronized(store) {
            // A null result is not cached, so while no key exists every call reads the store
            // again.
            if (cachedKey == null) {
                cachedKey = readValidationKey(store);
            }
            return cachedKey;
        }
    }

    public void clearValidationKey() {
        synchronized(store) {
            // The empty string reads back as null through nullIfEmpty.
            store.put("SAPI_VALIDATION_KEY", "");
            store.put("SAPI_VALIDATION_KEY_ENCRYPTED", false);
            cachedKey = null;
        }
    }

    public void setValidationKey(String value) {
        synchronized(store) {
            storeValidationKey(value, store);
            // The cache holds value exactly as passed, not its stored form.
            cachedKey = value;
        }
    }
}
