// Stands in for the IMG.LY PhotoEditor SDK's list item animator (imported as itemanimation.ListItemAnimator), which
// is not served: the editor's lists animate added, moved and removed items like RecyclerView's default animator.
package itemanimation

import androidx.recyclerview.widget.DefaultItemAnimator

open class ListItemAnimator : DefaultItemAnimator()
