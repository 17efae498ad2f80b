/*
 * Represents a set of small integer media type codes as the bits of one long. The static block
 * builds shared constant sets per entity kind, and forEntity picks one of them. add, contains and
 * remove4 map code n to bit n, and equality and hashing compare only the bits. Iteration walks the
 * bits from low to high through TypeIterator.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaEntity;

import java.util.Iterator;

public final class MediaTypeSet implements Iterable<Integer>
{
    
    public final static MediaTypeSet NONE = new MediaTypeSet();
    
    public final static MediaTypeSet VIDEO = new MediaTypeSet();
    
    public final static MediaTypeSet PHOTO = new MediaTypeSet();
    
    public final static MediaTypeSet ALBUM = new MediaTypeSet();
    
    public final static MediaTypeSet EVENT_GROUP = new MediaTypeSet();
    
    public final static MediaTypeSet VIDEO_STORY = new MediaTypeSet();
    
    public final static MediaTypeSet ALL = new MediaTypeSet();
    
    static
    {
        // Read once at class load, so ALL keeps this result while forEntity checks again on each
        // call.
        // Video stories exist only while the RealTimes SDK is up.
        boolean videoStoryEnabled = com.altarel.realtimes.RealTimesSDK.isInitialized();
        
        // Each set stores 1L << code for each member: VIDEO holds codes 1 and 13, so its bits are
        // 2 + 8192 = 8194.
        VIDEO.add(1);
        VIDEO.add(13);
        PHOTO.add(1);
        PHOTO.add(13);
        ALBUM.add(1);
        ALBUM.add(2);
        EVENT_GROUP.add(1);
        EVENT_GROUP.add(2);
        VIDEO_STORY.add(1);
        
        ALL.addAll(PHOTO);
        ALL.addAll(VIDEO);
        ALL.addAll(ALBUM);
        ALL.addAll(EVENT_GROUP);
        
        if (videoStoryEnabled)
        {
            ALL.addAll(VIDEO_STORY);
        }
    }
    
    private long bits;
    
    public MediaTypeSet()
    {
        super();
    }
    
    public MediaTypeSet(MediaTypeSet other)
    {
        super();
        if (other != null)
        {
            bits = other.bits;
        }
        else
        {
            bits = 0;
        }
    }
    
    /**
     * Returns one of the shared constants rather than a copy, so a caller that adds to or removes
     * from the result changes it for every user; copy it with the copy constructor first. Null
     * entities, entities matching no test, and video stories without the SDK all get NONE.
     */
    public static MediaTypeSet forEntity(MediaEntity entity)
    {
        if (entity != null)
        {
            if (entity.isPhoto())
            {
                return PHOTO;
            }
            else if (entity.isVideo())
            {
                return VIDEO;
            }
            else if (entity.isAlbum())
            {
                return ALBUM;
            }
            else if (entity.isEventGroup())
            {
                return EVENT_GROUP;
            }
            else if (entity.isVideoStory())
            {
                if (com.altarel.realtimes.RealTimesSDK.isInitialized())
                {
                    return VIDEO_STORY;
                }
            }
        }
        
        return NONE;
    }
    
    /**
     * Code 0 is ignored here and in contains and remove4. Java masks a long shift to its low six
     * bits, so only codes 1 to 63 get a bit of their own; code 64 would land on bit 0.
     */
    public void add(int type)
    {
        if (type == 0)
        {
            return;
        }
        
        this.bits |= (1l << type);
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof MediaTypeSet)
        {
            return ((MediaTypeSet) other).bits == bits;
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Only the low 32 bits are hashed, which still gives equal sets equal hashes.
        return (int) bits;
    }
    
    @Override
    public Iterator<Integer> iterator()
    {
        return new TypeIterator(this);
    }
    
    public void addAll(MediaTypeSet other)
    {
        if (other != null)
        {
            this.bits |= other.bits;
        }
    }
    
    public boolean contains(int type)
    {
        if (type == 0)
        {
            return false;
        }
        
        return (this.bits & (1l << type)) != 0;
    }
    
    public void remove4(int type)
    {
        if (type == 0)
        {
            return;
        }
        
        this.bits &= ~(1l << type);
    }
    
    class TypeIterator implements Iterator<Integer>
    {
        
        private int index;
        
        private MediaTypeSet owner;
        
        public TypeIterator(MediaTypeSet mediaTypeSet)
        {
            owner = mediaTypeSet;
        }
        
        /**
         * hasNext moves index to the next set bit and steps one past it, and next returns index -
         * 1. So each next() must follow exactly one hasNext(); calling hasNext() a second time
         * skips an element. Example on VIDEO: hasNext stops at 1 leaving index 2, and next gives
         * 1; the next pair gives 13, leaving index 14.
         */
        @Override
        public boolean hasNext()
        {
            for (; index < 64; index++)
            {
                if (owner.contains(index))
                {
                    index++;
                    return true;
                }
            }
            
            return false;
        }
        
        @Override
        public void remove()
        {
            // index already points past the element returned by next()
            owner.remove4(index - 1);
        }
        
        @Override
        public Integer next()
        {
            return index - 1;
        }
    }
}
