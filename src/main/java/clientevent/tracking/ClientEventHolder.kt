/*
 * Holds the shared ClientEventSapi; EventTracker2's constructor assigns it and trackEvent2 reads
 * it.
 */
package clientevent.tracking

import com.gallavio.clientevent.sapi.ClientEventSapi

lateinit var clientEventService : ClientEventSapi
