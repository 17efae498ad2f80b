/*
 * Receives the close of the story-title dialog: on button 1 it starts an ExistingGroupLookupTask
 * with the entered text, and that task and its helpers later read group and owner from these
 * fields. Other buttons end the save with no callback.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.editor.TextInputDialog;

class RealTimesTitleHandler implements ViewController.PresentationCompletionHandler {
	// Members.
	final TextInputDialog dialog;
	final RealTimesGroup group;
	final MediaActionViewController owner;

	RealTimesTitleHandler(MediaActionViewController owner, TextInputDialog dialog, RealTimesGroup group) {
		super();

		this.owner = owner;
		this.dialog = dialog;
		this.group = group;
	}

	@Override
	public void viewControllerDidFinishPresentation(ViewController sender, int buttonId) {
		if (buttonId == 1) {
			String inputText = dialog.getInputText();
			ExistingGroupLookupTask task = new ExistingGroupLookupTask(this, inputText);

			task.execute();
		}
	}

}
