/*
 * Common screen contract exposing the backing Android Activity and the screen identifier.
 */
package app.display;

import android.app.Activity;

import com.gallavio.client.controller.Controller;

public interface BaseScreen {
    Activity getUiScreen();
    Controller.ScreenID getScreenId();
}
