/*
 * Screen contract that reports unsaved profile changes and carries out the exit.
 */
package app.display;

public interface ExitScreen extends BaseScreen {

    boolean hasProfileChanges();

    void performExit();
}
