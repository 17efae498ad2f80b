/*
 * Keeps one editor action and one story action in static fields shared by the whole process; each
 * getter returns null until its setter runs, and a later set replaces the earlier value.
 */
package app.media4;

import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.StoryCustomAction;

public class CustomActionRegistry {

    private static EditorCustomAction editorAction;
    private static StoryCustomAction storyAction;

    public static EditorCustomAction getEditorAction() {
        return editorAction;
    }

    public static void setEditorAction(EditorCustomAction action) {
        editorAction = action;
    }

    public static void setStoryAction(StoryCustomAction action) {
        storyAction = action;
    }

    public static StoryCustomAction getStoryAction() {
        return storyAction;
    }

}
