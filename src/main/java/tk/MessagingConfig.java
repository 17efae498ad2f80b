package tk;

import com.altarel.IMP.configuration.AppConfig;

/**
 * The story SDK inside the messaging app: stories are shared, not saved to the gallery, and its
 * menu is left out.
 */
public class MessagingConfig extends AppConfig {
    public MessagingConfig() {
        super("VZMessaging");
    }

    @Override
    public boolean isMenuEnabled() {
        return false;
    }

    @Override
    public boolean showSaveIcon() {
        return false;
    }
}
