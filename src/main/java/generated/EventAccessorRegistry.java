package generated;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.MenuToolPanel;

/**
 * The event accessors of every class that the editor dispatches state events to, gathered from the
 * registries in editor.registry. ImglyEventDispatcher reads them by class.
 */
public class EventAccessorRegistry {
    public static final HashMap<Class<?>, CallRegistry> eventAccessors = new HashMap<>();

    /** The registries of editor.registry, each a static modelsByType map. */
    private static final String[] REGISTRIES = {
            "AdjustmentPanelRegistry",
            "AdjustmentRegistry",
            "AudioVideoRegistry",
            "BrushPanelRegistry",
            "EditorActivityRegistry",
            "EventTrackerRegistry",
            "ExtraLayerRegistry",
            "FilterOperationRegistry",
            "FocusLayerRegistry",
            "FrameLayerRegistry",
            "FrameRegistry",
            "ImageFilterRegistry",
            "MainRegistry",
            "OverlayLayerRegistry",
            "OverlayViewHolderRegistry",
            "PaintLayerRegistry",
            "SpriteDurationRegistry",
            "StickerLayerRegistry",
            "StickerRegistry",
            "TextDesignRegistry",
            "TextLayerRegistry",
            "TextOptionToolRegistry",
            "TransformToolRegistry",
            "UiRegistry"
    };

    static {
        // Read by name: a registry whose classes are not in this build adds nothing.
        for (String name : REGISTRIES) {
            try {
                Object map = Class.forName("editor.registry." + name).getField("modelsByType").get(null);
                @SuppressWarnings("unchecked")
                Map<Class<?>, CallRegistry> models = (Map<Class<?>, CallRegistry>) map;
                eventAccessors.putAll(models);
            } catch (ReflectiveOperationException | LinkageError e) {
                // not in this build
            }
        }
        // The UI core's own tools: the main menu, the tool stack's root (UiStateMenu's default tool id), and crop and
        // rotate, which UiConfigMainMenu lists for every product
        UiState.D(new PanelData("imgly_tool_mainmenu", MenuToolPanel.class));
        UiState.D(new PanelData("imgly_tool_transform", ly.img.android.pesdk.ui.panels.TransformToolPanel.class));
    }

    /** The app's asset and tool registrations (app.assets.registry), in the order they build on each other. */
    private static final String[] CONFIGURATIONS = {
            "ThemeConfig", "FontAssetRegistry", "MoreFontAssetRegistry", "ExtraFontAssetRegistry", "BlendModeAssets",
            "OverlayAssetRegistry", "EmoticonStickerAssets", "ShapeStickerAssets", "FrameAssetSetup", "FrameAssetRegistry",
            "FilterAssetRegistry", "TextDesignLayouts", "AdjustmentPanelRegistration", "BrushPanelRegistration",
            "FilterPanelRegistration", "FocusPanelRegistration", "FramePanelRegistration", "OverlayPanelRegistration",
            "SpriteDurationPanelRegistration", "StickerPanelRegistration", "TextPanelRegistration"
    };

    /**
     * Called for each new settings holder: the accessors are static, so there is nothing to bind; the app's registrations
     * (each one static method taking the holder, package-private, read by name) configure it.
     */
    public static void initSettingsHolder(SettingsHolderInterface settingsHolder) {
        for (String name : CONFIGURATIONS) {
            try {
                for (java.lang.reflect.Method method : Class.forName("app.assets.registry." + name).getDeclaredMethods()) {
                    if (java.util.Arrays.equals(method.getParameterTypes(), new Class<?>[]{SettingsHolderInterface.class})) {
                        method.setAccessible(true);
                        method.invoke(null, settingsHolder);
                    }
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not in this build
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + " could not configure the settings", e);
            }
        }
    }
}
