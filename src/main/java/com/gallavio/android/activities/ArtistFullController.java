/*
 * Lists artists by running a grouped query over the controller's table and passes the resulting
 * cursor to an ArtistFullView, which shows artist metadata. getCursor builds the cursor lazily and
 * caches it in a field. reloadMetadata drops that cache, so the next getCursor call runs a new
 * query. Clicking or long-pressing a thumbnail looks up its record and launches a filtered screen
 * for that record's artist.
 */
package com.gallavio.android.activities;

import android.database.Cursor;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.Map;

import sqlite.CursorValueReader;

public class ArtistFullController extends BaseFullSourceController {

    /**
     * Cached query result. It is null when nothing has been queried yet or when the query failed,
     * and in either case getCursor queries again on its next call.
     */
    private Cursor cursor;

    public ArtistFullController(AndroidFullSourceView view, Controller controller) {
        super(view, controller);
    }

    private Cursor queryCursor(){
        return runQuery((AlterableTable) getTable());
    }

    private String[] projectionColumns(){
        return new String[] {
                "_id",
                "media_type"
        };
    }

    private Map<String,String> columnAliases(){
        return refreshablePlugin.getProperties();
    }

    /**
     * Groups rows by trackArtist and adds a COUNT(*) column named trackNumber, giving one cursor
     * row per artist. Null artists sort as "Various Artists", the same name openItem uses for
     * them.
     */
    private TableFilter buildQuery(Table table){
        TableFilter change = table.newChange();

        change.setColumns(projectionColumns());
        change.setValues(columnAliases());
        change.setGroupBy("trackArtist");
        change.setAggregate("COUNT(*) AS trackNumber");
        change.setOrder("COALESCE(trackArtist,\"Various Artists\")", "ASC");
        change.addCondition(table.getColumnIndex("trackArtist"),
                true, 10, "");
        change.addCondition(table.getColumnIndex("deleted"), true,
                0,0);

        return change;
    }

    private void clearCursor() {
        this.cursor = null;
    }

    /**
     * The table is opened before the query. On IOException the message is logged and null is
     * returned, so callers must handle a null cursor.
     */
    private Cursor runQuery(Table table){
        CursorValueReader cursorValueReader = null;
        try {
            table.open();
            cursorValueReader = (CursorValueReader) table.queryFiltered(buildQuery(table));
        } catch (IOException e) {
            AppLogger.error(e.getMessage());
        }
        return cursorValueReader != null ? cursorValueReader.getCursor() : null;
    }

    private void refreshMetadata() {
        if (gridView != null) {
            ((ArtistFullView)gridView).updateArtistMetadata(getCursor());
        }
    }

    /**
     * Order matters: clearing first makes the getCursor call inside refreshMetadata run a fresh
     * query instead of returning the old cursor.
     */
    private void reloadMetadata() {
        clearCursor();
        refreshMetadata();
    }

    private void setMetadataActive2(boolean flag) {
        if (gridView != null) {
            ((ArtistFullView)gridView).setArtistMetadataActive(flag);
        }
    }

    @Override
    public void reloadData() {
        setMetadataActive2(true);
        setMetadataActive(false);
        reloadMetadata();
    }

    public Cursor getCursor() {
        if(this.cursor == null) {
            this.cursor = queryCursor();
        }
        return this.cursor;
    }

    @Override
    public void handleClick(ThumbnailView thumbnailView) {
        openItem(thumbnailView.getItemId());
    }

    @Override
    public void handleLongClick(ThumbnailView thumbnailView) {
        openItem(thumbnailView.getItemId());
    }

    @Override
    protected void openItem(Long id) {
        Record item = getItemById(id);
        if(null == item){
            return;
        }

        String selectedArtist = item.getString(item.getIndex("trackArtist"));

        if(selectedArtist == null)
            selectedArtist = "Various Artists";

        ((ArtistFullView)gridView).launchSourceFilteredActivity(selectedArtist);
    }

    @Override
    public void reload() {
        reloadData();
    }

    @Override
    protected void refreshAll() {
        // The grid refresh and the metadata update run only while a view exists, but listeners are
        // notified in every case.
        if(gridView != null ) {
            super.refreshAll();
            refreshMetadata();
        }
        notifyDataChanged();
    }
}
