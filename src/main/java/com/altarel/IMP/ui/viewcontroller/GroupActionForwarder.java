/*
 * Relays a finished group copy to the controller reached through the confirmation, its task and
 * its title handler, so the duplicate path ends in that controller's onCopied.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.RealTimesGroup;

import app.media4.ShareController;

class GroupActionForwarder implements ShareController.GroupCopyCallback {
	final DuplicateConfirmationHandler confirmation;

	GroupActionForwarder(DuplicateConfirmationHandler confirmation) {
		super();

		this.confirmation = confirmation;
	}

	@Override
	public void onCopied(RealTimesGroup srcGroup, RealTimesGroup newGroup, Exception error) {
		confirmation.task.handler.owner.onCopied(srcGroup, newGroup, error);
	}
}
