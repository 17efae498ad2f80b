/*
 * Marker type for the table change messages that TupleBusNotifier posts.
 */
package com.gallavio.client.source;

public interface TableEvent {
}
