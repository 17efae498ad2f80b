/*
 * Debug screen whose option list is driven by a DebugToolController. onCreate wires the list's
 * click listener, then creates the controller with this screen and the app controller and calls
 * initialize. setOptions shows the given options in a simple list. A tapped row's option object is
 * handed back to the controller's onOptionSelected.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.DebugToolController;
import com.gallavio.client.controller.Controller;

import java.util.Vector;

/**
 * This screen shows all the debug options.
 */
public class AndroidDebugToolScreen extends ScreenBasicFragmentActivity {

    private ListView optionsList;

    private DebugToolController debugToolController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actdebugtool);
        optionsList = (ListView) findViewById(R.id.actdebugtool_list);
        optionsList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> handleItemClick(parent, view, position, id));
        AppInitializer init = AppInitializer.getInstance();
        debugToolController = new DebugToolController(this, init.getController());
        // The click listener is already set by this point, so options shown during initialization
        // can be tapped.
        debugToolController.initialize();
    }

    /**
     * This method display all the debug options in the list.
     *
     * @param options a vector of debug actions.
     */
    public void setOptions(Vector<DebugToolController.DebugOption> options) {
        // ArrayAdapter shows each option through its toString text in the platform
        // simple_list_item_1 layout.
        ArrayAdapter<DebugToolController.DebugOption> adapter = new ArrayAdapter<DebugToolController.DebugOption>(this, android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);
    }

    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is mapped back to the option object held by the adapter.
        DebugToolController.DebugOption opt = (DebugToolController.DebugOption) optionsList.getItemAtPosition(position);
        debugToolController.onOptionSelected(opt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts like back.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.DEBUG_TOOL_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }
}
