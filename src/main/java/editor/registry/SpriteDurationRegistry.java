/*
 * Registers a single CallRegistry instance for the SpriteDurationToolPanel class in a public
 * static map that the static block fills once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel;

public class SpriteDurationRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(SpriteDurationToolPanel.class, new ly.img.android.pesdk_mobile_ui_sprite_duration.panels.$SpriteDurationToolPanel_EventAccessor());
    }
}
