/*
 * Holds no data; ImportViewModel uses the shared empty instance as its state.
 */
package importer

class ImportViewState {
    companion object {
        val empty = ImportViewState()
    }
}
