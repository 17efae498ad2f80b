package app.media;

import com.gallavio.media.model.MetadataResponse;

/**
 * The user's favourite pictures with the media server's url, fetched from the server on each call.
 */
public interface MetadataSource {

    MetadataResponse getMetadata();
}
