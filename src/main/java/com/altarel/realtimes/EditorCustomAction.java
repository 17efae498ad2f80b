package com.altarel.realtimes;

/**
 * The host app's own action in the photo and collage editors; gets the path of the saved result.
 */
public interface EditorCustomAction {
    void execute(EditorType editorType, EditorAction action, String path);
}
