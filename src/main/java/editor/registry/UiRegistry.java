/*
 * Maps twelve UI classes, namely the UI state and menu state classes, the color option panel and
 * view holder, root view, title bar, progress view, tool container, accept and cancel buttons, and
 * two widget classes from the widgetextras package, to one CallRegistry instance each, all created
 * once in the static initializer.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.ColorOptionToolPanel;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;
import ly.img.android.pesdk.ui.widgets.EditorRootView;
import ly.img.android.pesdk.ui.widgets.ImgLyTitleBar;
import ly.img.android.pesdk.ui.widgets.ProgressView;
import ly.img.android.pesdk.ui.widgets.ToolContainer;
import ly.img.android.pesdk.ui.widgets.buttons.AcceptButton;
import ly.img.android.pesdk.ui.widgets.buttons.CancelButton;

import widgetextras.ExtraControl;
import widgetextras.ExtraControlCalls;
import widgetextras.ExtraWidget;
import widgetextras.ExtraWidgetCalls;

public class UiRegistry {
    /**
     * Every value is created here by new, one per key; since the twelve keys are distinct, no put
     * replaces another.
     */
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(UiState.class, new ly.img.android.pesdk.ui.model.state.$UiState_EventAccessor());
        modelsByType.put(UiStateMenu.class, new ly.img.android.pesdk.ui.model.state.$UiStateMenu_EventAccessor());
        modelsByType.put(ColorOptionToolPanel.class, new ly.img.android.pesdk.ui.panels.ColorOptionCalls());
        modelsByType.put(ColorViewHolder.class, new ly.img.android.pesdk.ui.viewholder.$ColorViewHolder_EventAccessor());
        modelsByType.put(EditorRootView.class, new ly.img.android.pesdk.ui.widgets.$EditorRootView_EventAccessor());
        modelsByType.put(ImgLyTitleBar.class, new ly.img.android.pesdk.ui.widgets.$ImgLyTitleBar_EventAccessor());
        modelsByType.put(ProgressView.class, new ly.img.android.pesdk.ui.widgets.$ProgressView_EventAccessor());
        modelsByType.put(ToolContainer.class, new ly.img.android.pesdk.ui.widgets.$ToolContainer_EventAccessor());
        modelsByType.put(AcceptButton.class, new ly.img.android.pesdk.ui.widgets.buttons.$AcceptButton_EventAccessor());
        // The widgetextras entries sit among library ones; HashMap keeps no insertion order, so
        // their place in this block changes neither lookups nor iteration order.
        modelsByType.put(ExtraWidget.class, new ExtraWidgetCalls());
        modelsByType.put(CancelButton.class, new ly.img.android.pesdk.ui.widgets.buttons.$CancelButton_EventAccessor());
        modelsByType.put(ExtraControl.class, new ExtraControlCalls());
    }
}
