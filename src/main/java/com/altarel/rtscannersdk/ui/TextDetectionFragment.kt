package com.altarel.rtscannersdk.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.scanner.ScanPreviewViewModel
import app.scanner.TextDetectionFragmentArgs
import databinding.FragmentTextDetectionBinding
import com.altarel.rtscannersdk.TextImageLoader
import kotlinx.coroutines.launch

/**
 * This Fragment shows the image selected by the user in the preview and
 * runs text detection on it. It then shows the detected text, if any,
 * for the user to copy to the clipboard.
 */
class TextDetectionFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroy; every !! access below assumes it is between
     * those two calls.
     */
    private var binding: FragmentTextDetectionBinding? = null
    private val navArgs: TextDetectionFragmentArgs by navArgs()

    /**
     * Scoped to this fragment, so selectedUri and the loaded bitmap outlive a recreated view.
     */
    private val viewModel: ScanPreviewViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTextDetectionBinding.inflate(layoutInflater, container, false)

        val photoUri = navArgs.photoUri.toUri()

        binding!!.previewImage.setImageURI(photoUri)

        val context = requireContext()

        // Load the preview image and process it for text detection
        if (photoUri != viewModel.selectedUri ||
            viewModel.previewBitmap.value == null) {

            // Recorded before launching so that a recreated view with the same URI and a loaded
            // bitmap skips a second load.
            viewModel.selectedUri = photoUri
            // Runs in viewModelScope, so loading continues across view recreation and is cancelled
            // only when the ViewModel is cleared.
            viewModel.viewModelScope.launch { TextImageLoader(context, photoUri, viewModel).loadImage() }
        }

        // Observe the processing data to show the detected text
        viewModel.statusMessage.observe(viewLifecycleOwner) {
            val isTextEmpty = it.isNullOrEmpty()
            val visibility = if (isTextEmpty) View.VISIBLE else View.GONE

            binding!!.copyLayout.visibility = visibility
            binding!!.detectedText.text = it
            // The placeholder is hidden as soon as any status arrives, including an empty one.
            binding!!.placeholder.visibility = View.GONE
        }

        binding!!.closeButton.setOnClickListener(this::onCloseClick)

        binding!!.copyButton.setOnClickListener(this::copyDetectedText)

        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    private fun onCloseClick(view: View) {
        val controller = findNavController()
        // popBackStack returns false when there is nothing to pop, so the whole activity is closed
        // instead.
        if (controller.popBackStack().not()) {
            requireActivity().finish()
        }
    }

    private fun copyDetectedText(view: View) {
        // Copy the detected text to the clipboard
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = viewModel.statusMessage.value

        val clip = ClipData.newPlainText("RT Scanner - text", text)
        clipboard.setPrimaryClip(clip)

        // Show a Toast if the Android version is before 13, since the
        // system already shows a similar message from 13 on
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Toast.makeText(requireContext(), "Text copied!", Toast.LENGTH_LONG).show()
        }
    }

    companion object
}
