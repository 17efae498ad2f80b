package androidx.activity.compose

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Composes the given composable into the given activity. The [content] will become the root view
 * of the given activity. If the activity already has a [ComposeView] as its root, that view is
 * reused and gets the new parent and content.
 *
 * @see ComposeView
 */
fun ComponentActivity.setContent(
  parent: CompositionContext? = null,
  content: @Composable () -> Unit,
) {
  // Reusing an existing root ComposeView means a repeated setContent replaces the composition
  // instead of adding a second view.
  val existingComposeView =
    window.decorView.findViewById<ViewGroup>(android.R.id.content)
      .getChildAt(0) as? ComposeView

  if (existingComposeView != null) {
    with(existingComposeView) {
      setParentCompositionContext(parent)
      setContent(content)
    }
  } else {
    ComposeView(this).apply {
      setParentCompositionContext(parent)
      setContent(content)
      // Owners go on the decor view before the view is added, because ComposeView looks them up
      // from the view tree when attached.
      setOwners()
      setContentView(this, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }
  }
}

private fun ComponentActivity.setOwners() {
  // Only owners that are absent are filled in. Ones already set on the decor view are kept.
  val decorView = window.decorView
  if (decorView.findViewTreeLifecycleOwner() == null) {
    decorView.setViewTreeLifecycleOwner(this)
  }
  if (decorView.findViewTreeViewModelStoreOwner() == null) {
    decorView.setViewTreeViewModelStoreOwner(this)
  }
  if (decorView.findViewTreeSavedStateRegistryOwner() == null) {
    decorView.setViewTreeSavedStateRegistryOwner(this)
  }
}
