/*
 * Forwards metadata bus messages to a single listener, but only those whose source and table are
 * the very objects given to the constructor. Both metadata message types are handled the same way,
 * anything else is ignored, and nothing happens until setListener has supplied a listener.
 */
package com.gallavio.client.controller;

import app.bus.MessageHandler;
import app.plugins.SyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.storage.Table;
import com.gallavio.util.bus.BusMessage;

public class MetadataMessageReceiver implements MessageHandler {

    private MetadataChangeListener listener;
    private Table table;
    private SyncSource metadataType;
    public MetadataMessageReceiver(Table table, SyncSource metadataType) {
        this.table = table;
        this.metadataType =  metadataType;
    }
    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if(message instanceof MetadataBusMessage) {
            MetadataBusMessage metadataMessage = (MetadataBusMessage)message;
            // Reference comparison, so an equal but distinct table or source does not match.
            if(metadataMessage.getSource() == metadataType && metadataMessage.getTable() == table) {
                if(listener != null) {
                    listener.metadataChanged();
                }
            }
        } else  if(message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage metadataMessage = (MetadataMultipleOperationsBusMessage)message;
            if(metadataMessage.getSource() == metadataType && metadataMessage.getTable() == table) {
                if(listener != null) {
                    listener.metadataChanged();
                }
            }
        }
    }

    /**
     * Returns false, telling the bus not to give this handler a separate thread.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
