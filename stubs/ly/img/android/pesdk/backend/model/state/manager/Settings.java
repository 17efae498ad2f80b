// Stands in for the IMG.LY PhotoEditor SDK's Settings (ly.img.android.pesdk.backend.model.state.manager), which is
// not served: the parcelable, cloneable base of every editor setting.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.Feature;

public abstract class Settings<E extends Enum<?>> extends StateObservable<E> implements Parcelable, Cloneable {

    protected Settings() {
        super();
    }

    protected Settings(Parcel in) {
        super(in);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public abstract boolean hasChanges();

    /** Whether the licence of the product allows the feature. */
    protected boolean hasFeature(Feature feature) {
        return getProduct().hasFeature(feature);
    }

    /** Puts back the values that the subclass resets; subclasses add their own. */
    public void reset() {
    }

    protected void initProperties() {
    }

    /** Called once the settings are stored in their holder. */
    protected void onInitialized() {
        initProperties();
    }

    /**
     * Puts back the values of a new instance: every field declared below Settings is copied from it,
     * then the properties are initialised again and the change is announced.
     */
    public void resetToDefaults() {
        try {
            Object fresh = getClass().getConstructor().newInstance();
            for (Class<?> type = getClass(); type != Settings.class; type = type.getSuperclass()) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(this, field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can not reset " + getClass(), e);
        }
        initProperties();
        notifyChanged(getClass().getSimpleName() + ".RESET");
    }

    /** Tells the holder that the value named by the event has changed. */
    protected void updateValue(String event) {
        notifyChanged(event);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
