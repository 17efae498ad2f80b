package config;

import com.gallavio.client.customization.Customization;

/**
 * The Mobile Connect login's addresses: the page the web flow opens first and the redirect
 * address under which the server hands back the code and state.
 */
public class ConfigProvider {

    private final Customization customization;

    public ConfigProvider(Customization customization) {
        this.customization = customization;
    }

    public String getInitialUrl() {
        return customization.getMobileConnectLoginUrl();
    }

    public String getRedirectPrefix() {
        return customization.getMobileConnectRedirectUrl();
    }
}
