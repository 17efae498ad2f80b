/*
 * Abstract base for per-item task bus messages. The int type and the originating ItemTask are set
 * in the constructor, while id, status and itemFile are set afterwards through setters. Type 1
 * counts as a download and type 3 as an upload. getItemFile, isFailed and isInfected do not read
 * fields; they ask the ItemTask, so they need a non-null item.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import app.sync.model.SyncSource;

/**
 * ItemTaskMessage contains relevat informations on a just done item
 *
 */
public abstract class ItemTaskMessage extends BusMessage {
    private int type;
    
    private ItemTask item;

    protected Long id;

    protected int status;
    protected SyncSource itemFile;

    public ItemTaskMessage(int type, ItemTask item) {
        super();
        
        this.type = type;
        this.item = item;        
    }


    public int getStatus() {
        return status;
    }

    public Long getId() {
        return id;
    }

    /**
     * @return the item which sent this message
     */
    public ItemTask getItem() {
        return item;
    }

    public int getType() {
        return type;
    }

    public SyncSource getItemFile() {
        // The result comes from the ItemTask's getListener, not from the itemFile field that
        // setItemFile assigns.
        return getItem().getListener();
    }

    public boolean isFailed() {
        // Returns whatever ItemTask.isFinished returns.
        return getItem().isFinished();
    }

    public boolean isUpload() {
        // Only type 3 counts as an upload; any other value, including 1, does not.
        return getType() == 3;
    }

    public boolean isInfected() {
        // Calls execute2 on the ItemTask every time it is asked.
        return getItem().execute2();
    }

    public boolean isDownload() {
        return getType() == 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setItemFile(SyncSource itemFile) {
        this.itemFile = itemFile;
    }
}
