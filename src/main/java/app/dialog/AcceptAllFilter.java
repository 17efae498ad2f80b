/*
 * Item filter that accepts every remote item, whatever it holds.
 */
package app.dialog;

import com.gallavio.client.controller.ItemLocation;

public class AcceptAllFilter implements ItemFilter {

    @Override
    public boolean accept(ItemLocation remoteItem) {
        return true;
    }
}
