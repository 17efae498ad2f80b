/*
 * Screen contract that receives the outcome of disconnecting an account.
 */
package app.display;

public interface AccountDisconnectionScreen extends BaseScreen {

    void setAccountDisconnectionResult(boolean result);
}
