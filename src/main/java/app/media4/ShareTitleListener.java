/*
 * Completes the export path of a group copy. It holds the controller, dialog, copy, session,
 * callback and source group. After a successful export that was not cancelled, it starts a
 * ShareTitleRunnable on a new thread with the exported items and the dialog's output file name.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.viewcontroller.StoryExportController;

import java.util.List;

class  ShareTitleListener implements StoryExportController.ExportCompletionHandler
{
    final ShareController owner;
    final StoryExportController dialog;
    final RealTimesGroup copy;
    final StoryPlayerSession storySession;
    final ShareController.GroupCopyCallback callback;
    final RealTimesGroup original;

    ShareTitleListener(ShareController _owner, StoryExportController _dialog, RealTimesGroup _copy,StoryPlayerSession _session,ShareController.GroupCopyCallback _callback,RealTimesGroup _original)
    {
        owner=_owner;
        dialog=_dialog;
        copy=_copy;
        storySession=_session;
        callback=_callback;
        original=_original;
    }

    @Override
    public void onExportFinished(StoryExportController exportDialog, List<MediaItem> items, List<RealTimesGroup> groups, Throwable error, boolean isCanceled)
    {
        // On cancel or error nothing runs, so the copy callback is never called.
        if(!isCanceled&&error==null)
        {
            final String title=dialog.getOutputFileName(copy);

            Thread t=new Thread(new ShareTitleRunnable(this,items,title));

            t.start();
        }
    }
}
