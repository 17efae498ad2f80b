/*
 * Handles the answer to the duplicate-title dialog: button 1 copies the task's group under the
 * typed title, with a GroupActionForwarder carrying the result back to the owning controller; any
 * other button drops the save.
 */
package com.altarel.IMP.ui.viewcontroller;

import app.media4.ShareController;

class DuplicateConfirmationHandler implements ViewController.PresentationCompletionHandler {
	// Members.
	final ExistingGroupLookupTask task;

	DuplicateConfirmationHandler(ExistingGroupLookupTask task) {
		super();

		this.task = task;
	}

	@Override
	public void viewControllerDidFinishPresentation(ViewController sender, int buttonId) {
		if (buttonId == 1) {
			ShareController shareManager = ShareController.getInstance();

			shareManager.copyGroupWithTitle(task.handler.group, task.title, new GroupActionForwarder(this));
		}
	}
}
