// Stands in for the IMG.LY PhotoEditor SDK's ConfigMap (ly.img.android.pesdk.linker), which is not served: the
// assets of one type, in insertion order and by id; it travels in parcels with the settings. The registries call add under the name b.
package ly.img.android.pesdk.linker;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;

public class ConfigMap<T extends AbstractAsset> implements Iterable<T>, Parcelable {
    private final Class<? extends T> type;
    private final LinkedHashMap<String, T> assets = new LinkedHashMap<>();

    public ConfigMap(Class<? extends T> type) {
        this.type = type;
    }

    public Class<? extends T> getType() {
        return type;
    }

    /** Adds the asset unless one with its id is already there. */
    public ConfigMap<T> add(T asset) {
        if (!assets.containsKey(asset.getId())) assets.put(asset.getId(), asset);
        return this;
    }

    public ConfigMap<T> b(T asset) {
        return add(asset);
    }

    public ConfigMap<T> addOrReplace(T asset) {
        assets.put(asset.getId(), asset);
        return this;
    }

    public T findById(String id) {
        return assets.get(id);
    }

    public T getById(String id) {
        return assets.get(id);
    }

    public int size() {
        return assets.size();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return assets.values().iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeList(new ArrayList<>(assets.values()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Creator<ConfigMap> CREATOR = new Creator<ConfigMap>() {
        @Override
        public ConfigMap createFromParcel(Parcel in) {
            ConfigMap map = new ConfigMap((Class) in.readSerializable());
            ArrayList<AbstractAsset> list = new ArrayList<>();
            in.readList(list, ConfigMap.class.getClassLoader());
            for (AbstractAsset asset : list) map.add(asset);
            return map;
        }

        @Override
        public ConfigMap[] newArray(int size) {
            return new ConfigMap[size];
        }
    };
}
