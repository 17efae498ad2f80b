/*
 * Inflates and binds two view bindings against their layouts. The first checks that the folder
 * links binding wires its direct child and reaches views in included layouts through nested
 * bindings. The second checks that binding a view without the expected child throws, with the
 * missing view named in the message.
 */
package app.ui.binding

import android.app.Application
import android.view.LayoutInflater
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewBindingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun folderLinksBindsItsViewsAndIncludedLayouts() {
        // Inflated with no parent and not attached, so the binding's root is the layout's own top
        // view.
        val binding = FragmentFolderLinksBinding.inflate(LayoutInflater.from(context), null, false)
        // The recycler view is a direct child of the root.
        assertSame(binding.root, binding.folderLinksRecyclerview.parent)
        // Included layouts are reached through nested bindings, and their views keep the IDs
        // declared in the included layout.
        assertEquals(com.ethiotelecom.androidsync.R.id.sourceviewplaceholder_lblTitle, binding.folderLinksEmpty.titleLabel.id)
        assertEquals(com.ethiotelecom.androidsync.R.id.laycalltoaction_primary_image, binding.folderLinksNoConnection.primaryImage.id)
    }

    @Test
    fun missingViewIsNamedInTheError() {
        // An empty LinearLayout has none of the expected views, so bind throws.
        val error = assertThrows(NullPointerException::class.java) { CleanupFailedBinding.bind(LinearLayout(context)) }
        // The message ends with the missing view's ID name.
        assertTrue(error.message!!.endsWith("expandphone_cleanup_failed_txt"))
    }
}
