/*
 * Listens on the bus for RefreshMessage and reloads the data of the options screen's current full
 * source view when a message concerns this listener's sync source. Messages arrive only between
 * registerListener and unregisterListener. onResume and onStop each show the options screen again
 * through the navigator taken from the controller.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.util.bus.BusMessage;

import app.bus.Bus;
import app.bus.MessageHandler;

import app.display.OptionsMenuScreen;
import app.display.ScreenNavigator;

import app.plugins.SyncSource;

import app.view.FullSourceView;

public class RefreshListener implements MessageHandler {

    protected OptionsMenuScreen view;
    protected SyncSource account;
    protected ScreenNavigator screens;

    public RefreshListener(Controller c, OptionsMenuScreen view, SyncSource account) {
        this.view = view;
        this.account = account;
        this.screens = c.getConnectionProvider();
    }

    private void reloadView() {
        screens.showScreen(view);
    }

    public void onResume() {
        reloadView();
    }

    public void onStop() {
        reloadView();
    }

    public void registerListener() {
        Bus.register(RefreshMessage.class, this);
    }

    public void unregisterListener() {
        Bus.unregister(RefreshMessage.class, this);
    }

    public void onIdle() {
    }

    protected void refreshSourceView() {
        // The screen may have no full source view open, in which case nothing is reloaded.
        FullSourceView fullSourceView = view.getCurrentFullSourceVIew();
        if(fullSourceView != null) {
            fullSourceView.getController().reloadData();
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if(message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage)message;
            int mss = refreshMessage.getSize();
            boolean isAValidStatus = ((mss == 0) || (mss == 1) || (mss == 2));
            // The file is compared by reference with the account given at construction, so an
            // equal but distinct SyncSource instance does not trigger a reload. Of the accepted
            // size values 0, 1 and 2, only 1 leads to refreshSourceView.
            if(isAValidStatus && refreshMessage.getFile() == this.account && refreshMessage.getSize() == 1) {
                refreshSourceView();
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

}
