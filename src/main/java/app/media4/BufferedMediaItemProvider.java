package app.media4;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * <code>BufferedMediaItemProvider</code> implements a buffer on top of a 
 * <code>MediaItemProvider</code> to allow looking ahead in the stream. 
 */
public class BufferedMediaItemProvider implements MediaItemProvider
{
    private MediaItemProvider provider;
    /**
     * buffer.get(0) is the current item. Later entries are look-ahead items already pulled from
     * provider, in stream order.
     */
    private List<MediaItem> buffer;

    /**
     * Wraps a <code>MediaItemProvider</code> into a buffered one.
     * 
     * @param provider the provider to buffer.
     */
    public BufferedMediaItemProvider(MediaItemProvider provider)
    {
        this.provider = provider;
        this.buffer = new LinkedList<MediaItem>();
    }

    /**
     * Gets the media item at the specified index.
     * Unlike other methods, this method does not move the current
     * position; the index is relative to the current item.
     * 
     * @param index the index of the item to access
     * 
     * @return the media item at the specified index, or null if there is none
     */
    public MediaItem getMediaItemAt(int index)
    {
        // Pulls from provider until the index is buffered. Pulled items stay buffered, so later
        // moveToNext calls return them without reading the provider again.
        while (index >= buffer.size())
        {
            if (!provider.moveToNext())
            {
                return null;
            }
            buffer.add(provider.getMediaItem());
        }
        return buffer.get(index);
    }

    @Override
    public MediaItem getMediaItem()
    {
        // Requires a successful moveToFirst. On an empty buffer, LinkedList.get throws
        // IndexOutOfBoundsException.
        return buffer.get(0);
    }

    @Override
    public boolean moveToFirst()
    {
        // Discards look-ahead so the buffer matches the rewound provider.
        buffer.clear();
        if (!provider.moveToFirst())
        {
            return false;
        }
        buffer.add(provider.getMediaItem());
        return true;
    }

    @Override
    public boolean moveToNext()
    {
        // The provider is read only when no look-ahead is left. Calling this on an empty buffer
        // throws IndexOutOfBoundsException.
        buffer.remove(0);

        if (buffer.isEmpty()) 
        {
            if (!provider.moveToNext())
            {
                return false;
            }
            buffer.add(provider.getMediaItem());
        }
        return true;
    }
}
