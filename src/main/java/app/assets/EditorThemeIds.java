package app.assets;

public final class EditorThemeIds {

    /**
     * Resource id of the theme used by the photo editor.
     */
    public static final int EDITOR_THEME = 2132020245;

}
