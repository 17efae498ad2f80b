/*
 * Holds a product's state objects keyed by class, creates them on demand and carries them across
 * processes as a Parcelable. A lookup maps the requested class to a store class, which is the map
 * key, and to an implementation class, which is what gets built. Each new object is attached to
 * this list before it is initialized. Writing to a parcel marshals every Settings entry into a
 * separate Parcel, saves those bytes to a temporary file and puts only the product, that file, the
 * URI flag and the collected URIs into the parcel. The parcel constructor reads those fields in
 * the same order and rebuilds the map from the file. A fair lock shared by all instances keeps
 * parceling and URI release from overlapping, and release deletes the dump file once the reference
 * count drops to zero.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import cn.ReflectionClassResolver;
import kotlin.reflect.KClass;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.utils.DebugInfo;
import ly.img.android.pesdk.utils.UriHelper;

public class SettingsList implements Parcelable, SettingsHolderInterface, Closeable {

    /**
     * This globalLock is for locking the thread while a parceling runs.
     * So that every SettingsList can use this globalLock.
     */
    protected static final Lock globalLock = new ReentrantLock(true);

    /**
     * When set before construction, each constructor replaces creatorTrace with the current stack,
     * which finalize logs for a list that was never released.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static boolean debugCreatorStack = false;

    //region: Variables
    ///////////////////////////////////////////////////////////////////////////
    // MARK: - Variables
    ///////////////////////////////////////////////////////////////////////////

    protected final HashSet<String> uris = new HashSet<>();
    /**
     * Fixed per list; getOrCreateState resolves implementation classes with it and hasFeature
     * delegates to it.
     */
    private final IMGLYProduct product;

    /**
     * Keyed by the store class that StateHandler.getStoreClass returns, so the stored instance may
     * be of a different implementation class than its key.
     */
    protected Map<Class<? extends StateObservable<?>>, StateObservable<?>> stateObservables;
    /**
     * When true, writeToParcel installs a URI collector and sends the collected strings along; the
     * flag itself is parceled too.
     */
    private boolean collectUris = false;

    /**
     * Starts at 1, so a single release call on a fresh list performs the cleanup.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(1);
    /**
     * Keeps release from running its cleanup twice and tells finalize whether cleanup is still
     * owed.
     */
    private boolean released = false;
    /**
     * Set only by the parcel constructor from the file the writer created, and deleted by release.
     */
    private File dumpFile = null;

    public String creatorTrace = "Set SettingsList.DEBUG_SETTINGS_LIST_CREATOR = true, to get a creator StackTrace.";
    //endregion

    //region: Init
    ///////////////////////////////////////////////////////////////////////////
    // MARK: - Init
    ///////////////////////////////////////////////////////////////////////////

    @Deprecated
    public SettingsList() {
        // Falls back to PESDK as the product.
        this(IMGLYProduct.PESDK);
    }

    protected SettingsList(IMGLYProduct product) {
        if (debugCreatorStack) {
            creatorTrace = DebugInfo.getStackTrace();
        }
        this.product = product;
        stateObservables = new ConcurrentHashMap<>();
        // Only this constructor registers the list with ImglyEventDispatcher; the map-taking and
        // parcel constructors do not.
        ImglyEventDispatcher.registerSettingsHolder(this);
    }

    protected SettingsList(IMGLYProduct product, Map<Class<? extends StateObservable<?>>, StateObservable<?>> stateObservables) {
        if (debugCreatorStack) {
            creatorTrace = DebugInfo.getStackTrace();
        }
        this.product = product;
        // The caller's map becomes this list's storage, so later puts show up in both.
        this.stateObservables = stateObservables;
    }

    //endregion

    //region: Getter/Setter
    ///////////////////////////////////////////////////////////////////////////
    // MARK: - Getter/Setter
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void resetSettings(@NonNull Class<? extends Settings<?>> settingsClass) {
        // Looks up by store class and resets only an instance that already exists; unlike
        // getSettings it never creates one.
        Settings settings = ((Settings)stateObservables.get(StateHandler.getStoreClass(settingsClass)));
        if (settings != null) {
            settings.resetToDefaults();
        }
    }

    @Override
    public synchronized <StateClass extends StateObservable<?>> StateClass getState(KClass<StateClass> sKClass) {
        // Converts the Kotlin class to its Java class and then takes the same create-on-demand
        // path.
        Class<StateClass> stateClass = ReflectionClassResolver.toJavaClass(sKClass);
        return getOrCreateState(stateClass);
    }

    @Override
    public boolean hasFeature(Feature featureToCheck) {
        return product.hasFeature(featureToCheck);
    }

    @SuppressWarnings("unused")
    public AssetConfig getAssetConfig() {
        return getSettings(AssetConfig.class);
    }

    @SuppressWarnings("unused")
    public boolean isCollectUris() {
        return collectUris;
    }
    //endregion

    //region: Override Settings Pool Interface
    ///////////////////////////////////////////////////////////////////////////
    // MARK: - Override Settings Pool Interface
    ///////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    @NonNull
    public synchronized <StateClass extends StateObservable<?>> StateClass getOrCreateState(@NonNull Class<StateClass> _StateClass) {
        // The class that gets built can depend on the product, while the store class alone decides
        // the map key.
        Class<StateClass> clazz = StateHandler.getImplementationClass(product, _StateClass);
        Class<StateClass> storeClass = StateHandler.getStoreClass(_StateClass);

        StateClass settings = (StateClass) stateObservables.get(storeClass);
        if (settings == null) {
            try {

                Constructor<StateClass> defaultConstructor;
                try {
                    // Only a public no-argument constructor is accepted; the RuntimeException
                    // thrown here is caught below and wrapped again.
                    defaultConstructor = clazz.getConstructor();
                } catch (Exception e) {
                    throw new RuntimeException("StateClass: \"" + clazz + "\" has no default constructor");
                }

                settings = defaultConstructor.newInstance();
                // Stored before attachTo and onInitialized run, so a nested lookup of the same
                // class from those hooks, reentrant under this monitor, finds this instance
                // instead of building a second one.
                stateObservables.put(storeClass, settings);
                settings.attachTo(this);

                if (settings instanceof Settings) {
                    ((Settings) settings).onInitialized();
                }
            } catch (Exception e) {
                throw new RuntimeException("Error while instance settings class", e);
            }
        }

        return settings;
    }
    //endregion

    //region: Parcel and Life cycle
    ///////////////////////////////////////////////////////////////////////////
    // MARK: - Parcel and Life cycle
    ///////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    protected SettingsList(Parcel in) {
        if (debugCreatorStack) {
            creatorTrace = DebugInfo.getStackTrace();
        }
        // Fields must be read in exactly the order writeToParcel wrote them: product, dump file,
        // URI flag, URI count, then each URI.
        product = (IMGLYProduct) in.readSerializable();
        Parcel internalPacker = Parcel.obtain();

        // Held until the finally block, so reading the dump never overlaps another list's write or
        // URI release.
        globalLock.lock();

        FileInputStream fileInputStream = null;
        try {
            dumpFile = (File) in.readSerializable();
            collectUris = in.readInt() == 1;
            int countOfUris = in.readInt();
            for (int i = 0; i < countOfUris; i++) {
                uris.add(in.readString());
            }

            // A null file means the writer could not create it; the IOException path then leaves
            // the list with an empty map.
            if (dumpFile == null) {
                throw new IOException("Settings dump file is missing");
            }
            fileInputStream = new FileInputStream(dumpFile);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            // Copies the file into memory in 16384-byte chunks, then unmarshalls the whole byte
            // array at once.
            int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = fileInputStream.read(buffer, 0, bufferSize)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            byteBuffer.flush();

            byte[] infoArray = byteBuffer.toByteArray();
            internalPacker.unmarshall(infoArray, 0, infoArray.length);
            // unmarshall leaves the position at the end, so it is rewound before reading.
            internalPacker.setDataPosition(0);


            // The first int is the count written by writeToParcel, followed by class and
            // parcelable pairs.
            int stateCounts = internalPacker.readInt();

            Map<Class<? extends StateObservable<?>>, StateObservable<?>> stateObservables = new HashMap<>(stateCounts);

            for (int i = 0; i < stateCounts; i++) {
                Class<? extends StateObservable<?>> key = (Class<? extends StateObservable<?>>) internalPacker.readSerializable();
                if (key == null) {
                    continue;
                }

                Settings const_state = internalPacker.readParcelable(key.getClassLoader());
                stateObservables.put(key, const_state);
            }
            this.stateObservables = new HashMap<>(stateObservables);

            // Every state is attached before any onInitialized runs, so a Settings object can
            // already reach its siblings through this list while it initializes.
            for (StateObservable stateObservable : stateObservables.values()) {
                stateObservable.attachTo(this);
            }

            for (StateObservable stateObservable : stateObservables.values()) {
                if (stateObservable instanceof Settings) {
                    ((Settings) stateObservable).onInitialized();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            // This assigns the field, because the local map is out of scope here; an unreadable
            // dump yields an empty list rather than an exception.
            stateObservables = new HashMap<>();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignore) {
                }
            }
            // Recycling and unlocking happen on every path, including unchecked exceptions thrown
            // while reading parcelables.
            internalPacker.recycle();
            globalLock.unlock();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Acts as a safety net: a list collected while still unreleased logs its creatorTrace and
        // then cleans up.
        if (!released) {
            Log.e("IMGLY", "Unreleased SettingsList detected. You need to call SettingsList.release() " +
                    "to release the junk files.\n" +
                    creatorTrace);
            release();
        }
        super.finalize();
    }

    /**
     * Same create-on-demand path as getOrCreateState, limited to Settings types.
     */
    @Override
    public <StateClass extends Settings<?>> StateClass getSettings(Class<StateClass> settingsClass) {
        return getOrCreateState(settingsClass);
    }

    /**
     * Returns the product for which the SettingsList is configured.
     *
     * @return the product of the SettingsList.
     */
    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    /**
     * This method release all the junk files of SettingsList, that they used for
     * inter process communication.
     */
    public void release() {
        // Decreases the reference count; once it reaches zero the junk files are deleted.
        if (!released && referenceCount.decrementAndGet() <= 0) {
            // The flag is set before cleanup, so any later call returns early even if the cleanup
            // below fails.
            released = true;
            // Takes the shared lock so URIs are not released while any list is being parceled.
            globalLock.lock();
            try {
                UriHelper.releaseUris(uris);
                uris.clear();
            } finally {
                globalLock.unlock();
            }

            // Any Throwable from deleting the file is printed and swallowed, so release never
            // throws it.
            try {
                if (dumpFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    dumpFile.delete();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes effect at the next writeToParcel.
     */
    public void setCollectUris(boolean collectUris) {
        this.collectUris = collectUris;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Locked first and unlocked in finally, together with resetting the URI collector, so the
        // collector set here never stays installed for another list's write.
        globalLock.lock();
        Parcel internalPacker = Parcel.obtain();

        // A fresh set for each write; with collectUris off it stays empty and a count of zero is
        // written.
        HashSet<String> writtenUris = new HashSet<>();
        if (collectUris) {
            UriHelper.setUriCollector(writtenUris);
        }
        try {
            parcel.writeSerializable(product);
            internalPacker.writeInt(stateObservables.size());

            for (Map.Entry<Class<? extends StateObservable<?>>, StateObservable<?>> entry : stateObservables.entrySet()) {
                // Only Settings values are written; other StateObservable entries stay behind.
                if (entry.getValue() instanceof Settings && entry.getKey() != null) {
                    internalPacker.writeSerializable(entry.getKey());
                    internalPacker.writeParcelable((Settings) entry.getValue(), i);
                }
            }

            // The marshalled state block goes to a temp file, and only the File object enters the
            // outer parcel, so the reader must be able to open the same path.
            byte[] infoArray = internalPacker.marshall();
            OutputStream out;
            try {
                File tempFile = File.createTempFile("settingsFile", "dump");
                // deleteOnExit is a fallback; release on the receiving list deletes the file
                // earlier.
                tempFile.deleteOnExit();

                out = new BufferedOutputStream(new FileOutputStream(tempFile));
                try {
                    out.write(infoArray);
                } finally {
                    out.close();
                }

                // Writes the remaining fields in the order the parcel constructor reads them.
                parcel.writeSerializable(tempFile);
                parcel.writeInt(collectUris ? 1 : 0);

                // Written after the states were marshalled, so the set holds every URI recorded
                // while they were written.
                parcel.writeInt(writtenUris.size());
                for (String uri : writtenUris) {
                    parcel.writeString(uri);
                }

            } catch (IOException e) {
                e.printStackTrace();
                // On failure, a null file, the flag and zero URIs keep the layout readable, and
                // the reader then ends with an empty map.
                parcel.writeSerializable(null);
                parcel.writeInt(collectUris ? 1 : 0);
                parcel.writeInt(0);
            }
        } finally {
            UriHelper.setUriCollector(null);
            globalLock.unlock();
            internalPacker.recycle();
        }
    }


    /**
     * Rebuilds through the parcel constructor, which depends on the dump file written by
     * writeToParcel.
     */
    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel in) {
            return new SettingsList(in);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };
    //endregion

    /**
     * Implementation of the {@link AutoCloseable},
     * this will let close a SettingsList in a default java way
     */
    @Override
    public void close() throws IOException {
        release();
    }

    /**
     * Keyed by the tracker's runtime class and attached to this list at once; returns this so
     * calls can be chained.
     */
    public SettingsList addEventTracker(EventTracker tracker) {
        stateObservables.put(tracker.getClass(), tracker);
        tracker.attachTo(this);
        return this;
    }
}
