/*
 * Holds the app's R.layout ids for the photo editor as constants: its activity screen, the tab
 * bar, the tool menu and text design panels, and the list item rows the editor's lists inflate.
 */
package layouts;

import com.ethiotelecom.androidsync.R;

/**
 * Layouts of the photo editor: its screen, panels, tab bar and list rows.
 */
public final class LayoutIds {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private LayoutIds() {}

    /**
     * The list item rows: options, quick options, activatable options, folders, colours with the
     * pipette, spacers and tab titles.
     */
    public static final int optionItem = R.layout.imgly_list_item_option;
    public static final int quickOptionItem = R.layout.imgly_list_item_quick_option;
    public static final int activatableOptionItem = R.layout.imgly_list_item_activatable_option;
    public static final int folderItem = R.layout.imgly_list_item_folder;
    public static final int COLOR = R.layout.imgly_list_item_color;
    public static final int COLOR_PIPETTE = R.layout.imgly_list_item_color_pipette;
    public static final int spaceItem = R.layout.imgly_list_item_space;
    public static final int tabTitleItem = R.layout.imgly_list_item_tab_title;
    /**
     * The editor activity screen, then the tab bar and the panels.
     */
    public static final int EDITOR = R.layout.imgly_activity_editor;
    public static final int tabBar = R.layout.imgly_widget_tab_bar;
    public static final int toolMenuPanel = R.layout.imgly_panel_tool_menu;
    public static final int textDesignLayout = R.layout.imgly_panel_tool_text_design;
}
