// Stands in for the IMG.LY PhotoEditor SDK's ConfigMap (ly.img.android.pesdk.linker), which is not served: the
// assets of one type, in insertion order and by id. The registries call add under the name b.
package ly.img.android.pesdk.linker;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashMap;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;

public class ConfigMap<T extends AbstractAsset> implements Iterable<T> {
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
}
