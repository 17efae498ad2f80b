/*
 * Keeps one process-wide AppConfig chosen by parent partner ID. The singleton is created lazily,
 * and when it is built it makes its config from an ID parsed from a fixed string.
 * applyParentPartner, which setParentPartner also reaches, stores a new ID in StoryPlayerSession
 * and swaps in the matching config. The static accessors lock on the class. The instance getters
 * read the current config on each call, so they see any later swap.
 */
package app.media4;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.DefaultConfig;
import com.altarel.IMP.configuration.PartnerConfig;
import com.altarel.IMP.configuration.StandaloneConfig;
import com.altarel.util.IMPUtil;

import android.content.Context;

import java.io.File;

import tk.MessagingConfig;

public class AppConfigHolder {

    private AppConfig appConfig;

    private static AppConfigHolder instance;
    private AppConfigHolder() {
        loadDefaultConfig();
    }

    public static synchronized AppConfig getAppConfig() {
        return getInstance().appConfig;
    }

    public static AppConfig createConfig(IMPUtil.ParentPartnerId parentPartnerId) {

        // A null ID is checked first because switching on a null enum throws NullPointerException;
        // null and unlisted IDs both get a DefaultConfig.
        AppConfig config;
        if (parentPartnerId == null)
            config = new DefaultConfig();
        else {

            switch (parentPartnerId) {
                case Verizon:
                config = new StandaloneConfig();
                    break;
                // Some cases return at once and others assign and break, but both routes produce a
                // new config object on every call.
                case PublicSDK:
                    return new PublicSdkConfig();
                case Gallavio:
                    return new PartnerConfig();
                case VZMessaging:
                    return new MessagingConfig();
                default:
                    config = new DefaultConfig();
                    break;
            }
        }

        return config;
    }

    public static synchronized void setAppConfig(AppConfig appConfig) {
        getInstance().appConfig = appConfig;
    }

    public static synchronized AppConfigHolder getInstance() {
        if (instance == null) {
            instance = new AppConfigHolder();
        }

        return instance;
    }

    public static void setParentPartner(IMPUtil.ParentPartnerId parentPartner) {
        applyParentPartner(parentPartner);
    }

    private synchronized void loadDefaultConfig() {
        // If parse yields null, createConfig falls back to DefaultConfig instead of failing.
        IMPUtil.ParentPartnerId parentPartnerId = IMPUtil.ParentPartnerId.parse("verizon");
        appConfig = createConfig(parentPartnerId);
    }

    /**
     * Use this method to force a AppConfig by setting a given ParentPartnerId programmatically. Note that it will
     * override previously used ParentPartner ID.
     *
     * @param parentPartnerId
     */
    public static synchronized void applyParentPartner(IMPUtil.ParentPartnerId parentPartnerId) {
        // Save partner ID in the session
        StoryPlayerSession.getInstance().setParentPartnerId(parentPartnerId);
        // The session gets the ID before the config is replaced. If getInstance inside
        // setAppConfig has to build the holder first, that holder's default config is overwritten
        // at once.
        setAppConfig(createConfig(parentPartnerId));
    }

    /**
     * Instance getters go through the static getAppConfig rather than the field, so each call
     * takes the class lock and uses whichever config is current.
     */
    public String getStickersEndpoint() {
        return getAppConfig().getStickersEndpoint();
    }

    public File getCacheDirectory(Context context, boolean create) {
        return getAppConfig().getCacheDirectory(context, create);
    }

    public boolean isStoryAutoStartEnabled() {
        return getAppConfig().isStoryAutoStartEnabled();
    }

    public boolean shouldShowStoryAfterSave() {
        return getAppConfig().shouldShowStoryAfterSave();
    }
}
