package app.ui;

import android.content.Context;
import android.view.MenuInflater;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;

public class MenuHelper {

    /**
     * Inflates each menu resource, in argument order, into one menu and shows it in the view; with
     * no resources the view shows an empty menu.
     */
    public static void setupMenu(ActionMenuView menuView, Context context, MenuBuilder.Callback listener, Integer... menuRes) {
        MenuBuilder menu = new MenuBuilder(context);
        // setup menu
        menu.setCallback(listener);
        ActionMenuPresenter presenter = new ActionMenuPresenter(context);
        presenter.setReserveOverflow(true);
        presenter.setWidthLimit(context.getResources().getDisplayMetrics().widthPixels, true);
        // Item count is unlimited, so only the screen width limits how many items show as actions.
        presenter.setItemLimit(Integer.MAX_VALUE);

        MenuInflater inflater = new SupportMenuInflater(context);

        for (Integer menuR : menuRes) {
            inflater.inflate(menuR, menu);
        }

        menu.addMenuPresenter(presenter, context);
        menuView.setPresenter(presenter);
        presenter.updateMenuView(true);
    }
}
