package ly.img.android.pesdk.backend.model.state.manager

/**
 * Something that belongs to one editor and holds its [StateHandler] (layers, audio readers).
 */
interface StateHandlerAware {
    var stateHandler: StateHandler
}
