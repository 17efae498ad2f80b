/*
 * Records the first exported item as the copy's saved video, both in the session and in the
 * controller's cache, and clears pendingCopy. It then calls the copy callback with no error on
 * this background thread.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

class ShareTitleRunnable implements Runnable
{
    final List<MediaItem> items;
    final String title;
    final ShareTitleListener listener;

    ShareTitleRunnable(ShareTitleListener _listener, List<MediaItem> _items, String _title)
    {
        listener=_listener;
        items=_items;
        title=_title;
    }

    @Override
    public void run()
    {
        listener.storySession.addSavedVideo(items.get(0),title,listener.copy);

        listener.owner.savedItem =items.get(0);
        listener.owner.savedGpid =listener.copy.getGPIDForSavedRealTimes();
        listener.owner.pendingCopy=false;

        listener.callback.onCopied(listener.original,listener.copy,null);
    }
}
