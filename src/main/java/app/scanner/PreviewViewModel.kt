/*
 * Keeps the scanner phase as saved-state LiveData defaulting to PREVIEWING; state is the same
 * object as previewState.
 */
package app.scanner

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.altarel.rtscannersdk.ScannerPhase

class PreviewViewModel(val savedState: SavedStateHandle) : ViewModel() {
	val previewState = savedState.getLiveData(
		"realtimes.scanner.preview.state",
		ScannerPhase.PREVIEWING
	)
	val state: MutableLiveData<ScannerPhase> = previewState
}
