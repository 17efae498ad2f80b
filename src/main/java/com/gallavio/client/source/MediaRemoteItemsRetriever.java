/*
 * Retrieves changed remote items of type media, where each id names an external service, and
 * refreshes the local state of each of those services. After the parent class fetches a batch,
 * each changed id is fetched through the service repository. Each service found is saved and then
 * handed, with the filter types, to the import status tracker. The batch itself is returned to the
 * caller unchanged.
 */
package com.gallavio.client.source;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.ImportStatusTracker;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.dropped.ExternalService;
import app.dropped.ExternalServiceRepository;

public class MediaRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {
    private final Vector<String> serviceNames;
    private final ExternalServiceRepository serviceStore;
    private final ImportStatusTracker serviceSaver;

    public MediaRemoteItemsRetriever(SapiSyncSettings settings,
                                     Vector<String> filterTypes,
                                     Vector<String> drivers,
                                     List<String> labels,
                                     String folder,
                                     ExternalServiceRepository serviceStore,
                                     ImportStatusTracker serviceSaver) {
        // filterTypes fills two parent parameters and is also kept as serviceNames for
        // applyRefreshedFiles; the retriever is marked shared at construction.
        super(settings, "media", folder, filterTypes, filterTypes, drivers, labels);
        this.serviceNames = filterTypes;
        this.serviceStore = serviceStore;
        this.serviceSaver = serviceSaver;
        this.setShared(true);
    }

    private static String checkErrorMessage() {
        return "Failed to check updated services";
    }

    private static String changedMessage(String id) {
        return "Service " + id + " has changed";
    }

    private static String savingMessage(ExternalService fetchedService) {
        return "Saving service: " + fetchedService.getServiceName();
    }

    @Override
    public SyncTask.Batch retrieveItemsSince(long timestamp) throws SapiException {
        // A SapiException from the parent fetch passes straight through, and no services are
        // refreshed.
        SyncTask.Batch r = super.retrieveItemsSince(timestamp);

        if (r != null && r.items != null && r.items.ids != null) {
            // A JSONException while reading an id stops the loop, so the ids after it in this
            // batch are skipped; the batch is still returned.
            try {
                for (int i = 0; i < r.items.ids.length(); i++) {
                    String serviceGuid = r.items.ids.getString(i);
                    Logger.info("MediaRemoteItemsRetriever", () -> changedMessage(serviceGuid));
                    ExternalService fetchedService = this.serviceStore.fetchService(serviceGuid);

                    // A null from fetchService skips that id without saving or refreshing
                    // anything.
                    if (fetchedService != null) {
                        Logger.info("MediaRemoteItemsRetriever", () -> savingMessage(fetchedService));
                        this.serviceStore.saveServiceRecord(fetchedService, false);
                        this.serviceSaver.applyRefreshedFiles(fetchedService, this.serviceNames);
                    }
                }
            } catch (JSONException e) {
                Logger.errorWithCause("MediaRemoteItemsRetriever", () -> checkErrorMessage(), e);
            }
        }

        return r;
    }

    /**
     * Obtain the list of item metadata fields
     */
    @Override
    @NonNull
    public List<String> getItemIds() {
        // A new list of 19 field names is built on each call, so callers may change it without
        // affecting later calls.
        List<String> ret = new ArrayList<>();
        ret.add("name");
        ret.add("url");
        ret.add("creationdate");
        ret.add("modificationdate");
        ret.add("size");
        ret.add("exif");
        ret.add("playbackurl");
        ret.add("etag");
        ret.add("thumbnails");
        ret.add("folderid");
        ret.add("videometadata");
        ret.add("audiometadata");
        ret.add("transcodingstatus");
        ret.add("shared");
        ret.add("exported");
        ret.add("origin");
        ret.add("favorite");
        ret.add("uploaded");
        ret.add("clientproperties");
        return ret;
    }
}
