/*
 * Sets up folder sync. It creates the FolderSource and its table, builds a FolderSyncSource whose
 * config is restored from the bytes stored under FOLDERS_SOURCE_CONFIG, and registers a
 * FoldersBusProxy so that table changes reach the bus. saveConfig writes the config back under the
 * same key, and reset2 resets the sync anchor and clears the table.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Table;
import com.gallavio.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import app.sapi.SyncAnchor;

import app.sync.model.SyncSource;
import app.sync.model.SyncSourceConfig;

public class FoldersPlugin {

    private final FolderSource folderSource;
    private final Configuration configuration;
    private final SyncSource source;

    public FoldersPlugin(Controller controller) {
        folderSource = new FolderSource();
        configuration = controller.getConfiguration();
        // Needs configuration to be set on the line before, since createSource calls loadConfig,
        // which reads from it.
        source = createSource(folderSource, controller);
        FoldersBusProxy busProxy = new FoldersBusProxy(getTable());
        getTable().addListener(busProxy);
    }

    private void resetTable(Table table) {
        try {
            table.open();
            table.clear();
        } catch (Exception e) {
            AppLogger.error(
                    "FoldersPlugin",
                    "Cannot reset table: " + table.getName(),
                    e
            );
        }
    }

    public FolderSource getFolderSource() {
        return folderSource;
    }

    public Table getTable() {
        return folderSource.getTable2();
    }

    public SyncSource getSource() {
        return source;
    }

    protected void loadConfig(SyncSourceConfig config) {
        byte[] buf = configuration.getBytesValue("FOLDERS_SOURCE_CONFIG", null);
        if (buf != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(buf);
            DataInputStream din = new DataInputStream(in);
            try {
                // Stored values are read over the defaults set in createSource; when no bytes are
                // stored those defaults stay, and a read error is only logged.
                config.readFrom(din);
                din.close();
            } catch (Exception e) {
                AppLogger.error(
                        "FoldersPlugin",
                        "Exception while initializating folders source config",
                        e
                );
            }
        }
    }

    public void reset2() {
        // The anchor is reset before the table is cleared; if clearing fails it is only logged,
        // and the anchor stays reset.
        getSource().getAnchor().reset();
        resetTable(folderSource.getTable2());
    }

    public void saveConfig() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
            DataOutputStream dout = new DataOutputStream(bout);
            getSource().getConfig().writeTo(dout);
            configuration.putBytes("FOLDERS_SOURCE_CONFIG", bout.toByteArray());
            // Listeners are notified only after the new bytes are stored, so they see the new
            // value.
            configuration.notifyChanged();
            dout.close();
        } catch (Exception e) {
            AppLogger.error(
                    "FoldersPlugin",
                    "Exception while storing folders source config",
                    e
            );

        }
    }

    protected SyncSource createSource(FolderSource folderSource2, Controller controller) {
        SyncSourceConfig fsc = new SyncSourceConfig("folders", "application/*", "folder");
        fsc.setEncoding("none");
        fsc.setMaxItems(204);
        SyncAnchor anchor = new SyncAnchor();
        fsc.setAnchor(anchor);
        // Runs after the defaults and the anchor are set, so stored values replace them.
        loadConfig(fsc);
        return new FolderSyncSource(fsc, folderSource2, controller);
    }
}
