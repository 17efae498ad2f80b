/*
 * Holds a shared default integer constant and an empty callback interface.
 */
package app.constants;

public class Constants {
    private Constants() {

    }

    public static final int DEFAULT_VALUE = 0;
    public interface Callback{

    }
}
