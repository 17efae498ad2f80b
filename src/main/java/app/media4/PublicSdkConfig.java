/*
 * Configuration named PublicSDK. On construction it registers a non-empty subscriber string from
 * the StoryPlayerSession as an external user identifier and passes it to the EventTracker, if one
 * exists. Published media items get generic URLs for asset and artwork and a fixed device ID. The
 * app label is the session's parent partner ID string.
 */
package app.media4;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.OptionsBackedConfig;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public final class PublicSdkConfig extends OptionsBackedConfig
{
    public PublicSdkConfig()
    {
        super("PublicSDK");
        String subscriberInfo = StoryPlayerSession.getInstance().getSubscriberInfo();
        if (DisplayUtils.isNotEmpty(subscriberInfo)) {
            AppConfig.addExternalUserIdentifier(subscriberInfo);
            EventTracker eventTracker = EventTracker.getInstance();
            if (eventTracker != null) {
                eventTracker.onEventStarted(subscriberInfo);
            }
        }

    }

    @Override
    public void onMediaItemPublished(MediaItem item,
                                     URL assetURL,
                                     URL artworkURL)
    {
        item.setAssetUrl(GenericRemoteDevice.toGenericUrl(assetURL));
        // Artwork is optional; without it the item's artwork URL is left as it was.
        if (artworkURL != null) {
            item.setArtworkURL(GenericRemoteDevice.toGenericUrl(artworkURL));
        }
        item.setDeviceID("GENERIC_REMOTE_DEV");
    }

    @Override
    public String getAppLabel()
    {
        return StoryPlayerSession.getInstance().getParentPartnerIdString();
    }
}
