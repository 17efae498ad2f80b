/*
 * Drives highlight actions on labels: converting one into an album, merging two, and sharing or
 * linking their items. Conversion sends a label save request through a SapiHandler that is created
 * on first use and then reused. Only after the server accepts the request does it rewrite the
 * local label row, post a HighlightSavedMessage and run the callback. Item ids for sharing and
 * merging come from the label storage's guid list, resolved against the table of sync source 2048.
 * The secure-link screen is the exception: it parses the guids directly as numbers.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.os.Bundle;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.share.intent.impl.ShareToTvHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import org.json.JSONException;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;

import app.bus.MessageBus;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;
import app.sapi.SapiError;
import app.share.ShareBuilder;

import options.LabelOptions;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import json.JsonObject;

/**
 * Contains the "presentation" logic behind all the operations related to Highlights
 */
public class HighlightActionsController {
    /**
     * Cached by getSapiHandler and null until the first conversion asks for it.
     */
    private SapiHandler sapiHandler;

    private SyncSource getAlbumFormat() {
        return Controller.getInstance().getTaskQueue().getSyncSource(2048);
    }

    /**
     * Maps the label's item guids to ids through the album sync source's table and returns them as
     * a Vector.
     */
    private Vector<Long> getLabelItemIds(Label label) {
        List<String> guids = Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(label.getId());
        return new Vector(MediaMetadataUtils.getIdsByGuids(guids, getAlbumFormat().getTable()));
    }

    /**
     * Unlike getLabelItemIds, each guid is parsed as a long with no table lookup, so a non-numeric
     * guid throws NumberFormatException; blockingGet returns at once because the source is an
     * in-memory list.
     */
    private List<Long> getLabelItemIdList(Label label) {
        return Observable.fromIterable(Controller.getInstance().getLabels().getStorage().getItemGuidsForLabel(label.getId()))
                .map(p -> Long.parseLong(p))
                .toList().blockingGet();
    }

    /**
     * Body of the server label save call: the label guid, the new name and the DEFAULT origin,
     * nested under a data key.
     */
    private JsonObject buildAlbumPayload(Label label, String title) throws JSONException {
        JsonObject payload = new JsonObject();
        JsonObject data = new JsonObject();
        data.put("labelid", label.getGuid());
        data.put("name", title);
        data.put("origin", Labels.Origin.DEFAULT.toString());
        payload.put("data", data);
        return payload;
    }

    /**
     * Mirrors the server change locally. A failure in open or update is logged, and the message
     * and callback still follow.
     */
    private void saveLocalAlbum(Label label, String title, Runnable onFinish) {
        Labels labels = Controller.getInstance().getLabels();
        Table labelTable = labels.getTable();
        Record record = labels.getLabelRow(label.getId());
        // Origin and name get the same values that were sent to the server, so the local row
        // matches the remote save.
        record.setField(record.getFieldIndex("origin"), Labels.Origin.DEFAULT.toString());
        record.setField(record.getFieldIndex("name"), title);
        try {
            labelTable.open();
            labelTable.updateRecord(record);
        } catch (Exception e) {
            Logger.errorWith("HighlightActionsController", "Unable to update local label after converting highlight into album: " + e);
        }

        MessageBus messageBus = MessageBus.getInstance();
        // The label is read again by id after the update, so subscribers get the stored row rather
        // than the caller's object.
        messageBus.post(new HighlightSavedMessage(labels.getLabelById(label.getId())));
        if (onFinish != null) {
            onFinish.run();
        }
    }

    /**
     * Upgrade a highlight to album
     */
    protected boolean convertToAlbum(Label label, String title, Runnable onFinish) {
        Logger.debug("HighlightActionsController", "converting highlight into album");
        SapiHandler sapiHandler = getSapiHandler();
        try {
            JsonObject payload = buildAlbumPayload(label, title);
            // Success needs a non-null result without an error key, and only then are the local
            // row and the callback handled, so onFinish never runs when this returns false.
            JsonObject result = sapiHandler.query("label", "save", null, null, payload, "POST");
            if (result != null && !result.has("error")) {
                saveLocalAlbum(label, title, onFinish);
                FeatureUsageObserver.Companion.getInstance().emitFeature(6);
                return true;
            } else if (SapiError.isErrorResponse(result)) {
                // Logged only when SapiError recognises the result as an error response; any other
                // failed result returns false without a log line.
                Logger.errorWith("HighlightActionsController", "Unable to convert highlight into album due to error: " + SapiError.fromResponse(result));
            }
        } catch (Exception e) {
            // Exceptions from the payload, the query or the steps after it end here and become
            // false.
            Logger.errorWith("HighlightActionsController", "Unable to convert highlight into album: " + e);
        }
        return false;
    }

    protected SapiHandler getSapiHandler() {
        // Built from the configuration on the first call; later calls return the same instance.
        if (sapiHandler == null) {
            Configuration configuration = Controller.getInstance().getConfiguration();
            sapiHandler = new SapiHandler(configuration, configuration.buildSyncConfig());
        }
        return sapiHandler;
    }

    /**
     * Merge source highlight in target highlight.
     * Indeed the source is completely consumed by the target..
     */
    public void mergeHighlights(Label source, Label target) {
        mergeHighlightsWithCallback(source, target, null);
    }

    /**
     * @see #mergeHighlights(com.gallavio.client.source.Label, com.gallavio.client.source.Label)
     */
    public void mergeHighlightsWithCallback(Label source, Label target, Runnable onFinish) {
        // The same source getAlbumFormat returns, handed to LabelActionController for the item
        // copy.
        SyncSource albumFormat = Controller.getInstance().getTaskQueue().getSyncSource(2048);

        // add items to label
        Vector<Long> ids = getLabelItemIds(source);
        // The source's item ids are gathered and added to the target before the source label is
        // deleted.
        LabelActionController labelActions = new LabelActionController(Controller.getInstance(), albumFormat, null);
        labelActions.addItemsToLabel(ids, target, false);

        // remove label
        LabelActionController.performDeleteLabel(source, null, false);

        MessageBus messageBus = MessageBus.getInstance();
        messageBus.post(new HighlightSavedMessage(target));
        // Emits the same feature code 6 as a successful album conversion.
        FeatureUsageObserver.Companion.getInstance().emitFeature(6);
        if (onFinish != null) {
            onFinish.run();
        }
    }

    /**
     * Upgrade a highlight to album (asynchronously doing it)
     */
    public void convertToAlbumAsync(Label label, String title) {
        convertToAlbumAsyncWithCallback(label, title, null);
    }

    public void convertToAlbumAsyncWithCallback(Label label, String title, Runnable onFinish) {
        // The conversion thread starts only when hasPendingActions returns true; otherwise nothing
        // runs and onFinish is never called.
        final app.display.ScreenNavigator screenNavigator = Controller.getInstance().getConnectionProvider();
        if (screenNavigator.hasPendingActions()) {
            // convertToAlbum waits on a server query, so it runs on a new thread, and its boolean
            // result is discarded.
            new Thread() {
                @Override
                public void run() {
                    convertToAlbum(label, title, onFinish);
                }
            }.start();

        }
    }

    public void shareHighlight(Label label, Context context) {
        // A null label or a label with no items does nothing; otherwise feature code 5 is emitted
        // and the ids are shared under the label's name.
        if (label != null) {
            Vector<Long> labelItemIds = getLabelItemIds(label);
            if (labelItemIds.size() > 0) {
                FeatureUsageObserver.Companion.getInstance().emitFeature(5);

                ArrayList<Long> remoteIds = new ArrayList<>(labelItemIds);
                final Controller controller = Controller.getInstance();
                // subscribe is called with no handlers, so the outcome of the share is not
                // observed here.
                ShareBuilder.create(context, controller)
                        .withItemsTargetAndName(remoteIds, getAlbumFormat(), label.getName())
                        .subscribe();
            }
        }
    }

    public void openSecureLinkScreen(Label label) {
        if (label != null) {
            List<Long> remoteIds = getLabelItemIdList(label);
            if (remoteIds.size() > 0) {
                Bundle bundle = new Bundle();

                // Bundle.putLongArray needs a primitive array, so the boxed ids are unboxed one by
                // one; for example, ids [7, 9] become long[]{7, 9}.
                long[] result = new long[remoteIds.size()];
                for (int i = 0; i < remoteIds.size(); i++) {
                    result[i] = remoteIds.get(i);
                }
                bundle.putLongArray("EXTRA_REMOTE_IDS", result);
                bundle.putString("EXTRA_DESCRIPTION", label.getName());
                // The secure-link screen opens in non-edit mode, with the label name as its
                // description.
                bundle.putBoolean("EXTRA_EDIT_MODE", false);
                Controller.getInstance().getConnectionProvider().openScreen(Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN, bundle);
            }
        }
    }

    public void shareWith(Label label, LabelOptions options) {
        Vector<Long> ids = getLabelItemIds(label);
        // Nothing is shown for a label with no items; otherwise ShareToTvHandler builds its share
        // screen from the ids, the album sync source and the label name.
        if (ids.size() > 0) {
            ArrayList<Long> remoteIds = new ArrayList<>(ids);
            ShareToTvHandler.createForItems(
                    Controller.getInstance().getConnectionProvider(),
                    Controller.getInstance().getStorage(),
                    options,
                    remoteIds, getAlbumFormat(),
                    label.getName()
            ).showShareScreen();
        }
    }
}
