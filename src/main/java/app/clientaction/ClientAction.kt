package app.clientaction

/**
 * Base class for all the back end initiated actions.
 * When the back end notifies the client of a type of event it sends back an
 * action to perform
 * Implementations of this class provide the code required to perform a specific
 * action
 */
abstract class ClientAction(private val action: String) {

    /**
     * The protocol representation of the action to be
     * performed
     */
    protected fun getAction(): String {
        return action
    }

    /**
     * Code to execute in order to perform the action
     */
    abstract fun execute()
}
