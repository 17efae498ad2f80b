package transfer

/**
 * A state that a transfer view shows; a StateSource emits them.
 */
interface ViewState
