package generated;

import java.util.HashMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

/**
 * The event accessors of every class that the editor dispatches state events to, gathered from the
 * registries in editor.registry. ImglyEventDispatcher reads them by class.
 */
public class EventAccessorRegistry {
    public static final HashMap<Class<?>, CallRegistry> eventAccessors = new HashMap<>();

    static {
    }

    /** Called for each new settings holder; the accessors are static, so there is nothing to bind. */
    public static void initSettingsHolder(SettingsHolderInterface settingsHolder) {
    }
}
