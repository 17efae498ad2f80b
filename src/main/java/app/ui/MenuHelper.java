package app.ui;

import android.content.Context;
import android.view.MenuInflater;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

public class MenuHelper {

    /**
     * Inflates each menu resource, in argument order, into one menu and shows it in the view; with
     * no resources the view shows an empty menu.
     */
    public static void setupMenu(ActionMenuView menuView, Context context, MenuBuilder.Callback listener, Integer... menuRes) {
        // the view's own menu: its presenter (not public in appcompat) reserves the overflow
        MenuBuilder menu = (MenuBuilder) menuView.getMenu();
        // setup menu
        menu.setCallback(listener);

        MenuInflater inflater = new SupportMenuInflater(context);

        for (Integer menuR : menuRes) {
            inflater.inflate(menuR, menu);
        }
    }
}
