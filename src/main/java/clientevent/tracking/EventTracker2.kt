/*
 * Posts a named client event to the server through the shared clientEventService and reports the
 * outcome as a Completable.
 */
package clientevent.tracking

import app.folderutil.checkResponse
import app.http.ServiceCreator
import com.gallavio.clientevent.model.TrackEventRequest
import com.gallavio.clientevent.sapi.ClientEventSapi
import io.reactivex.rxjava3.core.Completable

class EventTracker2 (authenticatedRestProvider: ServiceCreator) {

    /**
     * Each new instance overwrites the file-level clientEventService, so all trackers use the
     * service created last.
     */
    init {
        clientEventService = authenticatedRestProvider.createService(ClientEventSapi::class.java)
    }

   /**
    * checkResponse runs on the response inside map, then ignoreElement drops the value. The
    * Completable completes once the check passes, and it errors if the request fails or
    * checkResponse throws.
    */
   fun trackEvent2(eventName: String): Completable {
        return clientEventService.
            trackEvent(TrackEventRequest(eventName)).
                map { response ->
                    response.checkResponse()
                }.
                ignoreElement()
    }
}
