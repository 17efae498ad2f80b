package app.view;

/**
 * View of a file browser: FileBrowserViewController shows in it the path of the open folder and
 * the text of an empty folder.
 */
public interface FileBrowserView {

    void setPath(String path);

    void setEmptyViewText(String text);
}
