/*
 * Turns an ordered list of segment instructions plus one audio source into a Composition made of
 * two alternating visual tracks, a transition track and an audio track. build first clamps
 * transition durations in place. It then walks the instructions, placing each segment on track 0
 * or 1 in turn and creating its transition sections at the same start time. Next it links those
 * transitions into a gap-free chain. The end time of the last visual segment sets how long the
 * audio must run, and the finished Composition is cut to the requested duration.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.CompositionTrackSection;
import com.altarel.IMP.realtimes.compositor.ImageTrackSection;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSequence;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the output profile and filter, and each build call keeps its track and timing state
 * in locals, so one builder can serve several builds.
 */
public class CompositionBuilder
{
    /*
     * private variables
     */
    private HelixVideoTranscoder.Profile profile;
    private RealTimesFilter filter;
    
    public CompositionBuilder(HelixVideoTranscoder.Profile profile, RealTimesFilter filter)
    {
        // The profile's width and height also size the photo animation chooser created in build.
        this.profile = profile;
        this.filter = filter;
    }

    /*
     * Create a visual track section to encapsulate one scene selection
     */
    private VisualTrackSection createVisualSection(SegmentInstruction segment, long startTime)
    {
        Segment s = segment.getSegment();
        VisualTrackSection section = null;
        // Offset selects the section kind: 0 gives a clip read from the cached start for the
        // segment's source duration, 1 gives a still photo shown for the segment's duration, and
        // any other value returns null; build needs 0 or 1 here because it calls setters on the
        // result and adds it to a track.
        int offset = s.getOffset();
        if (offset == 0) {
            URL targetUrl = s.getUrl();

            // Source and target ranges differ: the source range is a position in the cached media,
            // while the target range is the slot on the composition timeline beginning at
            // startTime.
            section = new ImageTrackSection(targetUrl, // source URL
                                            s.getMediaItemGPID(),
                                            (int) (s.getCachedStartTime()), // source start
                                            (int) (s.getCachedStartTime() + s.getSourceDuration()), // source end
                                            (int) startTime, // target start
                                            (int) (startTime + s.getDuration()), // target end
                                            s.getWidth(),
                                            s.getHeight());
        } else if (offset == 1) {
            section = new PhotoTrackSection(s.getUrl(),
                                            s.getMediaItemGPID(),
                                            (int) startTime, // target start
                                            (int) (startTime + s.getDuration()), // target end
                                            s.getWidth(),
                                            s.getHeight());
        }
        
        return section;
    }

    /*
     * Create the set of transitions that needs to be applied at a given location in the composition.
     * If there are two transitions involved, one is applied on each of the two video tracks.
     */
    private List<CompositionTrackSection> createTransitions(SegmentInstruction segment, long nextStartTime, int trackIndex)
    {
        List<CompositionTrackSection> transitionList = new ArrayList<>();
        // Kind decides the sections: 0 gives a lone pass-through, 2 a fade-in then a pass-through,
        // 1 a blend then a pass-through, and 3 a blend, a pass-through shortened by two transition
        // durations, then a fade-out. Example for kind 2 with start 10000, transition 1000 and
        // duration 5000: fade-in 10000–11000, pass-through from 11000, and nextStartTime reaches
        // 15000.
        int transitionType = segment.getKind();

        if (transitionType == 2) {
            // fade in
            CompositionTrackSection section = new CompositionTrackSection(RealTimesTransition.ALPHA_FADE_IN, (int) nextStartTime, (int) (nextStartTime + segment.getTransitionDuration()), trackIndex);
            transitionList.add(section);
            nextStartTime += segment.getTransitionDuration();
        } else if (transitionType == 1 || transitionType == 3) {
            // blend on the previous track
            CompositionTrackSection section = new CompositionTrackSection(RealTimesTransition.BLEND, (int) nextStartTime, (int) (nextStartTime + segment.getTransitionDuration()), 1 - trackIndex, trackIndex);
            transitionList.add(section);
            nextStartTime += segment.getTransitionDuration();
        }

        int factor = 1;
        if (transitionType == 3) {
            factor = 2;
        }

        // pass through
        CompositionTrackSection section = new CompositionTrackSection(RealTimesTransition.PASS_THROUGH, (int) nextStartTime, (int) (nextStartTime + segment.getSegment().getDuration() - segment.getTransitionDuration()) * factor, trackIndex);
        transitionList.add(section);
        nextStartTime += segment.getSegment().getDuration() - segment.getTransitionDuration() * factor;

        if (transitionType == 3) {
            // fade out
            section = new CompositionTrackSection(RealTimesTransition.ALPHA_FADE_OUT, (int) nextStartTime, (int) (nextStartTime + segment.getTransitionDuration()), trackIndex);
            transitionList.add(section);
        }
        
        return transitionList;
    }

    /*
     * Link the transitions together: walking backwards, the source end and target end of a
     * transition are set to the target start of the transition that follows it.
     */
    private void linkTransitions(List<CompositionTrackSection> sections)
    {
        int previousTime = -1;
        TrackSection section;
        
        // Walking from the end lets each section read the start of the section that follows it.
        // previousTime starts at -1 so the final section keeps its own end, and a section that
        // starts at 0 does not link the one before it. Example: starts 0, 1000 and 5000 give ends
        // 1000, 5000 and the last section's own end.
        for (int i = sections.size() - 1; i >= 0; --i) {
            section = sections.get(i);
            
            if (previousTime > 0) {
                section.setSourceEnd(previousTime);
                section.setTargetEnd(previousTime);
            }
            
            previousTime = section.getTargetStart();
        }
    }

    /*
     * Limit each transition duration to a fraction (40%) of the duration of the segments
     * involved in the transition.
     */
    private void clampTransitionDurations(List<SegmentInstruction> segmentInstructions)
    {
        // Starts at Integer.MAX_VALUE so a blend on the first instruction is limited only by its
        // own segment.
        long previousSegmentDuration = 2147483647L;
        
        for (SegmentInstruction segmentInstruction : segmentInstructions) {
            int transitionType = segmentInstruction.getKind();

            if (transitionType == 2) {
                // limit fade to segment duration
                long limit = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
                if (segmentInstruction.getTransitionDuration() > limit) {
                    segmentInstruction.setTransitionDuration(limit);
                }
                
                previousSegmentDuration = limit;
            } else if (transitionType == 1) {
                // limit blend to the smallest segment duration involved in the transition
                long limit = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
                // A blend overlaps two segments, so both limit it: a previous 3000 ms segment
                // (limit 1200) and a current 5000 ms segment (limit 2000) clamp a 1500 ms blend to
                // 1200.
                limit = Math.min(limit, previousSegmentDuration);
                if (segmentInstruction.getTransitionDuration() > limit) {
                    segmentInstruction.setTransitionDuration(limit);
                }
                
                previousSegmentDuration = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
            } else if (transitionType == 3) {
                // limit fade out in to segment duration
                long limit = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
                if (segmentInstruction.getTransitionDuration() > limit) {
                    segmentInstruction.setTransitionDuration(limit);
                }
                
                // Zero here clamps a blend on the next instruction to no duration. Kinds other
                // than 0 to 3 leave the previous limit unchanged.
                previousSegmentDuration = 0;
            } else if (transitionType == 0) {
                // no transition before pass through sequence
                previousSegmentDuration = (long) (segmentInstruction.getSegment().getDuration() * 0.4);
            }
        }
    }
    
    /*
     * Create a composition.
     */
    public Composition build(List<SegmentInstruction> segmentInstructions, List<SegmentInstruction> voiceoverInstructions, long requestedDuration, Segment audioSegment, Theme.AudioAssetType audioType, Activity activity)
    {
        // This must run before the loop, because the loop moves start times back by the clamped
        // transition durations.
        clampTransitionDurations(segmentInstructions);

        // variables
        VisualTrackSection visualTrackSection;
        VisualTrack track0 = new VisualTrack(0);
        VisualTrack track1 = new VisualTrack(1);
        List<CompositionTrackSection> transitionList = new ArrayList<>();
        
        SegmentInstruction segmentInstruction;
        int currentTrackIndex = 0;
        long nextStartTime = 0;
        PhotoAnimation photoAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());
        
        // create segments and transitions
        for (int i = 0; i < segmentInstructions.size(); ++i) {
            // have we used up all the time allocated?
            if ((requestedDuration > 0) && (nextStartTime >= requestedDuration - 4000L + 1000L)) {
                // Once the start time reaches 3000 ms before the requested duration (minus 4000
                // plus 1000), the remaining middle instructions are skipped, the last one is
                // placed next and the loop then ends. A requested duration of 0 or less turns this
                // off.
                i = segmentInstructions.size() - 1; // jump to the last segment
            }
            
            segmentInstruction = segmentInstructions.get(i);
            
            // blends overlap the previous segment
            if (segmentInstruction.getKind() == 1 || segmentInstruction.getKind() == 3) {
                // Blend kinds start earlier by their transition duration so they overlap the
                // previous segment: a previous end of 10000 with a 1000 ms blend starts this one
                // at 9000.
                nextStartTime -= segmentInstruction.getTransitionDuration();
            }

            // create segment
            visualTrackSection = createVisualSection(segmentInstruction, nextStartTime);
            if (i == 0) {
                visualTrackSection.setHasInTransition(true);
            }
            
            if (i == segmentInstructions.size() - 1) {
                visualTrackSection.setHasOutTransition(true);
            }
            
            // animate photos
            if (visualTrackSection instanceof PhotoTrackSection) {
                PhotoTrackSection photoTrackSection = (PhotoTrackSection) visualTrackSection;
                // Only photos between the first and last get an animation; the opening and closing
                // photos are set to none.
                if (i != 0 && i != segmentInstructions.size() - 1) {
                    photoTrackSection.setAnimationType(photoAnimation.chooseAnimation(photoTrackSection));
                } else {
                    photoTrackSection.setAnimationType(PhotoAnimation.PhotoAnimationType.None);
                }
            }
            
            // add to collections
            TrackSequence track = (currentTrackIndex == 0) ? track0 : track1;
            
            // Tracks alternate per placed segment, so a segment and the previous one it overlaps
            // sit on different tracks.
            track.addSection(visualTrackSection);
            transitionList.addAll(createTransitions(segmentInstruction, nextStartTime, currentTrackIndex));
            
            // prepare for next segment
            nextStartTime += segmentInstruction.getSegment().getDuration();
            currentTrackIndex = 1 - currentTrackIndex;
        }
        
        linkTransitions(transitionList);
        
        TransitionTrack transitionTrack = new TransitionTrack();
        transitionTrack.addSections(transitionList);
        
        // create audio track
        boolean isNarration = audioType == Theme.AudioAssetType.ASSET_TYPE_NARRATION;
        // After the loop nextStartTime holds the end of the last visual segment, and it sets the
        // audio length below.
        URL audioURL = audioSegment.getUrl();
        
        AudioTrack audioTrack = new AudioTrack(isNarration ? AudioTrack.AudioTrackType.Narration : AudioTrack.AudioTrackType.RegularAudio);
        AudioTrackSection sourceSection;
        // Probes the source length with a throwaway section. A non-negative result becomes the
        // repeat interval, and a negative one is treated as an unknown length.
        int sampleInterval = AudioExtractor.getSourceDuration(new AudioTrackSection(audioURL, 
                                                                 (int) audioSegment.getSourceStartTime(),
                                                                                    -1, 0, -1, 
                                                                                    isNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown, 
                                                                                    isNarration ? 0 : 5000), activity);
        if (sampleInterval < 0) {
            try {
                // With no known length, a single section runs from the source start to the end of
                // the visuals. A failure to build it is printed and leaves the audio track empty.
                sourceSection = new AudioTrackSection(audioURL,
                                                      (int) audioSegment.getSourceStartTime(),
                                                      (int) nextStartTime,
                                                      isNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                                                      isNarration ? 0 : 5000);
            
                audioTrack.addSection(sourceSection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isNarration) {
            // Narration is added once at its own length and is not repeated or cut to the visuals
            // here.
            sourceSection = new AudioTrackSection(audioURL,
                                                  (int) audioSegment.getSourceStartTime(),
                                                  sampleInterval,
                                                  0,
                                                  sampleInterval,
                                                  AudioTrackSection.AudioEffect.None,
                                                  0);
            
            audioTrack.addSection(sourceSection);
        } else {
            // repeat the audio source until the end of the visual tracks
            int offset = 0;
            // Repeats the source back to back, and the sampleInterval > 0 test keeps a zero length
            // from looping forever. Example: interval 30000 with visuals ending at 70000 gives
            // 0–30000, 30001–60000 and 60001–70000.
            while (sampleInterval > 0 && offset < (int) nextStartTime) {
                // sections after the first one start one msec after the end of the previous one
                int start = offset > 0 ? offset + 1 : offset;
                offset += sampleInterval;
                int termination = offset;
                if (termination > nextStartTime) {
                    // truncate last segment
                    termination = (int) nextStartTime;
                }
                AudioTrackSection sourceTrackSection = new AudioTrackSection(audioURL, 
                                                                             (int) audioSegment.getSourceStartTime(), 
                                                                             sampleInterval,
                                                                             start,
                                                                             termination,
                                                                             AudioTrackSection.AudioEffect.Xdown,
                                                                             5000);
                
                audioTrack.addSection(sourceTrackSection);
            }
        }
        
        List<VisualTrack> visualTracks = new ArrayList<>();
        visualTracks.add(track0);
        visualTracks.add(track1);
        
        Composition composition = new Composition(profile, filter, transitionTrack, visualTracks, audioTrack);

        // The loop can place segments past the requested duration, because it still places the
        // last instruction after the cut-off, so the final cut is left to Composition.
        composition.truncateTo((int) requestedDuration);
        
        return composition;
    }
}
