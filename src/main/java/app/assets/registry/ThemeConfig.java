/*
 * Looks up the UiConfigTheme settings from the given holder and applies DefaultTheme.style as its
 * theme in one setTheme call.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;
import theme.DefaultTheme;

final class ThemeConfig {

    static void configure(SettingsHolderInterface settings) {
        // DefaultTheme.style is the only value passed to setTheme.
        settings.getSettings(UiConfigTheme.class).setTheme(
                DefaultTheme.style
        );
    }
}
