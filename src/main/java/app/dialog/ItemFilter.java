/*
 * Decides whether a remote item is accepted. AcceptAllFilter accepts all.
 */
package app.dialog;

import com.gallavio.client.controller.ItemLocation;

public interface ItemFilter {

    boolean accept(ItemLocation remoteItem);
}
