/*
 * Collects infected-item bus messages into fixed time batches and posts one permanent error
 * notification per non-empty batch. A single infected item gets a detailed message naming the item
 * and using its source's label; two or more collapse into one generic message. The reactive
 * pipeline is built in onRegistered, so registration must happen before messages arrive.
 */
package com.gallavio.client.engine;

import app.bus.RegistrableHandler;
import app.localization.MessageResolver;
import app.plugins.SourceManager;
import app.sync.model.SyncSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.BaseSource;
import com.gallavio.util.Logger;
import com.gallavio.util.Pair2;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class InfectedItemMessageHandler implements RegistrableHandler {

    /**
     * Null until onRegistered runs; receiveMessage would throw a NullPointerException for an
     * infected-item message received before then.
     */
    PublishSubject<InfectedItemMessage> subject;
    private MessageResolver localizer;
    private SourceManager sources;

    public InfectedItemMessageHandler(Controller controller) {
        this.localizer = controller.getStorage();
        this.sources = controller.getTaskQueue();
    }

    /**
     * Matches by reference (==) against each source's underlying sync source, skipping null
     * entries; returns null for a null argument or when nothing matches.
     */
    private BaseSource findSource(SyncSource syncSource) {
        if (syncSource == null) return null;
        for (Enumeration<BaseSource> enumeration = sources.getAllSources(); enumeration.hasMoreElements(); ) {

            BaseSource source = enumeration.nextElement();
            if (source != null && source.getSource() == syncSource) {
                return source;
            }
        }
        return null;
    }

    private void notifyBatch(List<InfectedItemMessage> buffer) {
        // An empty buffer, produced by a window with no messages, posts nothing.
        if (buffer.size() == 1) {
            notifyItem(buffer.get(0));
        } else if (buffer.size() > 1) {
            notifyGeneric();
        }
    }

    private void notifyGeneric() {
        showNotification(localizer.getString("notification_action_infected_item"),
                localizer.getString("infected_items_notification_generic_message"));
    }

    private void notifyItem(InfectedItemMessage message) {
        notifyItemDetail(message.getName(), message.getFile());
    }

    private void notifyItemDetail(String itemName, SyncSource syncSource) {
        String title = localizer.getString("notification_action_infected_item");

        BaseSource source = findSource(syncSource);
        String message;
        // The detailed text needs both a known source, for the label-specific template, and a
        // non-empty name; otherwise the generic single-item message is used.
        if (source != null && itemName != null && !itemName.isEmpty()) {
            String template = localizer.getStringForSuffix("infected_item_notification_detailed_message", source.getLabel());
            message = StringUtil.replaceAllOccurrences(template, "${ITEM_NAME}", itemName);
        } else {
            message = localizer.getString("infected_item_notification_generic_message");
        }

        showNotification(title, message);
    }

    /**
     * Five-second windows by default; subclasses can override this to change the batching
     * interval.
     */
    protected Pair2<Integer, TimeUnit> createBatchWindow() {
        return new Pair2<>(5, TimeUnit.SECONDS);
    }

    protected void showNotification(String title, String message) {
        ErrorNotification notification = ErrorNotification.create(title, message, ErrorNotification.PersistenceType.PERMANENT);
        notification.post();
    }

    @Override
    public void onRegistered() {

        subject = PublishSubject.create();

        Pair2<Integer, TimeUnit> window = createBatchWindow();
        InfectedItemMessageHandler me = this;
        // Example: three messages within one 5-second window arrive as one list of three and give
        // a single generic notification. distinctUntilChanged drops a list equal to the one before
        // it, which among other things suppresses back-to-back empty windows.
        subject
                .buffer(window.getLeft(), window.getRight())
                .distinctUntilChanged()
                .subscribe(list -> me.notifyBatch(list), RxUtils.logError);
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        if (Logger.isLoggable(2)) {
            Logger.debug("InfectedItemMessageHandler", "receiveMessage " + msg);
        }

        if (msg instanceof InfectedItemMessage) {
            subject.onNext((InfectedItemMessage) msg);
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

}
