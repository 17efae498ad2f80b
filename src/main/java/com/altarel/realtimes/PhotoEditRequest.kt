/*
 * Carries the media item to edit and the editor options that PhotoEditContract.createIntent uses.
 */
package com.altarel.realtimes

import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions

class PhotoEditRequest(val photoToEdit: MediaItem, val options: PhotoEditorOptions)
