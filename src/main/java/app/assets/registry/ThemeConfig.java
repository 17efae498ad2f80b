package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;
import theme.DefaultTheme;

final class ThemeConfig {

    static void configure(SettingsHolderInterface settings) {
        // DefaultTheme.style is the only value passed to c0.
        settings.m2(UiConfigTheme.class).c0(
                DefaultTheme.style
        );
    }
}
