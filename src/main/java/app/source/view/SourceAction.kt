/*
 * Lists the actions on the source view; only moving items carries data, namely item ids and a
 * target folder id.
 */
package app.source.view

sealed class SourceAction {
  class MoveItems(val itemIds: List<Long>, val folderGuid: Long) : SourceAction()
  class Dismiss : SourceAction()
  class Clear : SourceAction()
  class Reload : SourceAction()
}
