/*
 * Screen contract that invalidates its menu and receives whether import was activated.
 */
package app.display;

public interface ImportActivationScreen extends BaseScreen {
    void invalidateMenu();
    void setImportActivatedResult(boolean isActivated);
}
