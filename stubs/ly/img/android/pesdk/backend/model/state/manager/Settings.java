// Stands in for the IMG.LY PhotoEditor SDK's Settings (ly.img.android.pesdk.backend.model.state.manager), which is
// not served: the parcelable, cloneable base of every editor setting.
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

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

    /** A snapshot of the settings' values, taken for the history and put back by restoreState. */
    public static class SaveState {
        private final Settings<?> settings;
        private final Object dump;

        public SaveState(Settings<?> settings, Object dump) {
            this.settings = settings;
            this.dump = dump;
        }

        public Settings<?> getSettings() {
            return settings;
        }

        public Object getDump() {
            return dump;
        }

        /** Wraps one layer of a settings list together with its own dump. */
        public static class LayerItem {
            private final Object layerSettings;
            private final Object dump;

            public LayerItem(Object layerSettings, Object dump) {
                this.layerSettings = layerSettings;
                this.dump = dump;
            }

            public Object getLayerSettings() {
                return layerSettings;
            }

            @SuppressWarnings("unchecked")
            public void unwrap() {
                if (layerSettings instanceof StateSaveable) ((StateSaveable<Object>) layerSettings).revertState(dump);
            }
        }

        /** The undo dump of one settings value, made as its revert strategy says. */
        @SuppressWarnings("unchecked")
        public static Object createDumpByStrategy(Object value, RevertStrategy strategy) {
            switch (strategy) {
                case CLONE_REVERT:
                    return cloneOf(value);
                case REVERTIBLE_INTERFACE:
                    return value instanceof StateSaveable ? ((StateSaveable<Object>) value).createSaveState() : null;
                case SETTINGS_LIST_REVERT: {
                    if (!(value instanceof java.util.List)) return null;
                    java.util.List<LayerItem> items = new java.util.ArrayList<>();
                    for (Object item : (java.util.List<Object>) value) {
                        items.add(new LayerItem(item, item instanceof StateSaveable ? ((StateSaveable<Object>) item).createSaveState() : null));
                    }
                    return items;
                }
                default:
                    return value;
            }
        }

        public static Object unwrapDumpByStrategy(Object dump, RevertStrategy strategy) {
            return strategy == RevertStrategy.CLONE_REVERT ? cloneOf(dump) : dump;
        }

        private static Object cloneOf(Object value) {
            if (!(value instanceof Cloneable)) return value;
            if (value.getClass().isArray()) { // an array's clone() is not found by reflection: copy it
                int length = java.lang.reflect.Array.getLength(value);
                Object copy = java.lang.reflect.Array.newInstance(value.getClass().getComponentType(), length);
                System.arraycopy(value, 0, copy, 0, length);
                return copy;
            }
            try {
                return value.getClass().getMethod("clone").invoke(value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Can not clone " + value.getClass(), e);
            }
        }
    }

    /** Takes a snapshot of the values: by default a copy of the settings' own fields. */
    public SaveState createSaveState() {
        try {
            return new SaveState(this, clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Can not save " + getClass(), e);
        }
    }

    /** Puts back the values of a snapshot taken by createSaveState and announces the change. */
    public void restoreState(SaveState saveState) {
        Object copy = saveState.getDump();
        try {
            for (Class<?> type = getClass(); type != Settings.class; type = type.getSuperclass()) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    field.set(this, field.get(copy));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Can not restore " + getClass(), e);
        }
        notifyChanged(getClass().getSimpleName() + ".STATE_REVERTED");
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
