/*
 * Holds the settings for one animation export: the frame images, output size, per-frame duration
 * and repetition mode. The constructor fills in defaults, and two setters check their ranges.
 * buildFrames expands the stored image list into the full frame sequence an exporter walks
 * through. It repeats the list repeatCount times and, in BOUNCE mode, plays it back in reverse
 * between passes.
 */
package app.media4;

import android.net.Uri;
import android.util.Size;

import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.AnimationRepetitionType;

import java.util.ArrayList;
import java.util.List;

public class AnimationConfig
{
    
    private Size size;
    
    private AnimationRepetitionType repetition;
    
    private int repeatCount;
    
    private int frameDuration;
    
    private List<Uri> imageUris;
    
    public AnimationConfig(List<Uri> imageUris)
    {
        setImageUris(imageUris);
        // defaults
        setSize(new Size(480, 270));
        setFrameDuration(10);
        setRepetition(AnimationRepetitionType.LOOP);
        setRepeatCount(1);
    }
    
    public Size getSize()
    {
        return size;
    }
    
    /**
     * Builds the result by appending the whole image list once per repeat. For BOUNCE it also
     * appends the inner images in reverse, leaving out the last and first so neither plays twice
     * in a row. For VIDEO a final copy of the first image closes the bounce. Example: A,B,C,D with
     * repeatCount 2 and BOUNCE gives A B C D C B A B C D C B, plus A for VIDEO, 13 frames in all.
     */
    public List<Uri> buildFrames(AnimationExportType type)
    {
        boolean bounce = getRepetition() == AnimationRepetitionType.BOUNCE;
        
        List<Uri> uris = getImageUris();
        ArrayList<Uri> finalImages = new ArrayList<>();
        
        for (int i = 0; i < getRepeatCount(); i++)
        {
            finalImages.addAll(uris);
            
            if (bounce)
            {
                // With exactly two images j starts at 0, so this loop adds nothing.
                for (int j = uris.size() - 2; j > 0; j--)
                {
                    finalImages.add(uris.get(j));
                }
            }
        }
        
        if (bounce && type == AnimationExportType.VIDEO)
        {
            finalImages.add(uris.get(0));
        }
        
        return finalImages;
    }
    
    public void setRepeatCount(int repeatCount)
    {
        if (repeatCount < 1 || repeatCount > 10)
        {
            throw new IllegalArgumentException("Number or animation repetitions must be in range [1, 10]");
            
        }
        
        this.repeatCount = repeatCount;
    }
    
    public void setSize(Size size)
    {
        this.size = size;
    }
    
    public void setRepetition(AnimationRepetitionType repetition)
    {
        this.repetition = repetition;
    }
    
    public void setImageUris(List<Uri> imageUris)
    {
        // The list is stored, not copied, so later changes by the caller show up in buildFrames.
        if (imageUris == null || imageUris.size() < 2)
        {
            throw new IllegalArgumentException("imagesUris must not be null and must have at least two image uris");
        }
        
        this.imageUris = imageUris;
    }
    
    public AnimationRepetitionType getRepetition()
    {
        return repetition;
    }
    
    public void setFrameDuration(int frameDuration)
    {
        this.frameDuration = frameDuration;
    }
    
    public List<Uri> getImageUris()
    {
        return imageUris;
    }
    
    public int getRepeatCount()
    {
        return repeatCount;
    }
    
    public int getFrameDuration()
    {
        return frameDuration;
    }
    
}
