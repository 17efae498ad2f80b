/*
 * Runs the duplicate check before a story is saved under a typed title. doInBackground looks for a
 * library entity with that title and the group's release date. onPostExecute then either asks the
 * user to confirm through DuplicateConfirmationHandler or copies the group at once, with the
 * owning controller as the copy callback.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.util.IMPUtil;

import java.util.List;

import app.resources.ResourceIds2;

import app.media4.ShareController;

class ExistingGroupLookupTask extends AsyncTask<Void, Void, MediaObject> {
	// Members.
	final RealTimesTitleHandler handler;
	final String title;

	ExistingGroupLookupTask(RealTimesTitleHandler handler, String title) {
		super();

		this.handler = handler;
		this.title = title;
	}

	@Override
	protected MediaObject doInBackground(Void... params) {
		List<MediaItem> items = handler.group.getItems();
		MediaObject match = null;

		// When every item is external, the lookup is skipped and the null result sends the group
		// straight to the copy.
		if (IMPUtil.allExternal(items)) {
			return null;
		}

		MediaPropertyQuery query = MediaPropertyQuery.forGroupTitleAndDate(title, handler.group.getReleaseDate());
		List<?> matches = MediaLibrary.getInstance().queryEntitiesQuietly(query);
		if (!matches.isEmpty()) {
			// Only the first match is used, and the cast assumes the query yields MediaObject
			// entries.
			match = (MediaObject)matches.get(0);
		}

		return match;
	}

	@Override
	protected void onPostExecute(MediaObject match) {
		if (match != null) {
			OptionDialogController.showListFromResources(ResourceIds2.Exact_Duplicate, ResourceIds2.Duplicate_Title_Message, ResourceIds2.Create_New, ResourceIds2.RP_Cancel, null, new DuplicateConfirmationHandler(this));
		} else {
			ShareController shareManager = ShareController.getInstance();

			shareManager.copyGroupWithTitle(handler.group, title, handler.owner);
		}
	}
}
