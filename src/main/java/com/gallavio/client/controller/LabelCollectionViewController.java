/*
 * Keeps a CollectionView current with label membership changes. attachPlayback stores the view and
 * registers a LabelMembershipReceiver on the Bus for LabelMembershipBusMessage. The receiver's
 * listener is a MetadataUpdater that calls updateView on the view. destroy unregisters the
 * receiver, clears its listener and stops the updater. An exception in either step is logged, not
 * rethrown. destroy uses the receiver created in attachPlayback, so it belongs after it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.Logger;

import app.bus.Bus;

import screenmanager.CollectionView;

/**
 * Controller for {@link CollectionView}.
 */
public class LabelCollectionViewController implements PlaybackScreen {
    private MetadataUpdater metadataNotifier;
    private CollectionView view;
    private LabelMembershipReceiver membershipReceiver;

    public static PlaybackScreen create() {
        return new LabelCollectionViewController();
    }

    private static String registerFailureMessage() {
        return "The view controller cannot register for the messages";
    }

    private static String unregisterFailureMessage() {
        return "The view controller cannot unregister for the messages";
    }

    private void registerForMessages() {
        membershipReceiver = new LabelMembershipReceiver();
        // refreshView reads the view field, which attachPlayback assigns before this runs.
        metadataNotifier = new MetadataUpdater(this::refreshView);
        membershipReceiver.setListener(metadataNotifier);
        Bus.register(LabelMembershipBusMessage.class, membershipReceiver);
    }

    private void unregisterForMessages() {
        Bus.unregister(LabelMembershipBusMessage.class, membershipReceiver);
        // The listener is cleared before the updater is stopped, so the receiver no longer
        // forwards to it.
        membershipReceiver.setListener(null);

        if (metadataNotifier != null) {
            metadataNotifier.stop();
            metadataNotifier = null;
        }
    }

    private void refreshView() {
        view.updateView();
    }

    @Override
    public void attachPlayback(CollectionView playback) {
        // Set before registering so any refresh triggered by a message has a view to update.
        this.view = playback;
        try {
            registerForMessages();
        } catch (Exception e) {
            Logger.errorWithCause("LabelCollectionViewController", LabelCollectionViewController::registerFailureMessage, e);
        }
    }

    @Override
    public void destroy() {
        try {
            unregisterForMessages();
        } catch (Exception e) {
            Logger.errorWithCause("LabelCollectionViewController", LabelCollectionViewController::unregisterFailureMessage, e);
        }
    }
}
