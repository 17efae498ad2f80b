package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.LegacyTextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignLayoutToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.a2_2;
import ly.img.android.pesdk.ui.panels.o2_2;
import ly.img.android.pesdk.ui.panels.s0_2;

/**
 * Three panel classes, each with its own instance built at class load. Keys are distinct, so no
 * entry replaces another.
 */
public class TextDesignRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(LegacyTextDesignOptionToolPanel.class, new s0_2());
        modelsByType.put(TextDesignLayoutToolPanel.class, new a2_2());
        modelsByType.put(TextDesignOptionToolPanel.class, new o2_2());
    }
}
