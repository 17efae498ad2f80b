/*
 * Holds what one render needs: foreground and background visual tracks, a transition track
 * spanning the timeline, a narration track with a saved copy, a filter and a transcoder profile.
 * Cross-fade audio tracks are derived from the visual tracks on first request. truncateTo shortens
 * every track in proportion to a target length, and computeAutoScaling picks a scaling mode from
 * the shapes of the visual sections. The midpoint methods find the centre of a final transition or
 * of an opening lead-in. Several methods expect visual tracks with layers 0 and 1 to exist.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

import app.media4.RtLog2;

public class Composition {
    private List<AudioTrack> audioTracks;      // list of 2 audio tracks that are used for Xfader
    private AudioTrack savedNarrationTrack;         // the copy of narration audio track - used to store the previous narration track while recording a new one
    private AudioTrack narrationTrack;         // the narration audio track
    private TransitionTrack compositionTrack;  // the visual track that contain all the xfade/fade transitions
    private List<VisualTrack> visualTracks;    // 2 visual tracks involved into processing-by convention layer0 - foreground texture, layer1 - background texture,
    private RealTimesFilter filter;
    private HelixVideoTranscoder.Profile profile;
    private boolean enabled = true;

    public Composition(HelixVideoTranscoder.Profile profile, RealTimesFilter filter, TransitionTrack compositionTrack, List<VisualTrack> visualTracks, AudioTrack narrationTrack ) {
        this.narrationTrack = narrationTrack;
        this.compositionTrack = compositionTrack;
        this.audioTracks = new ArrayList<>();  // we don't need them every time we render - so allocate them only if needed
        this.visualTracks = visualTracks;
        this.profile = profile;
        this.filter = filter;
    }

    /**
     * Scales a time by forcedDuration over sourceDuration, with the product taken as a long.
     * Example: 100,000 times 60,000 over 200,000 gives 30,000, although the product 6,000,000,000
     * is beyond int range.
     */
    private int scaleTime(int time, int sourceDuration, int forcedDuration) {
        return (int) ((long)time * forcedDuration / sourceDuration);
    }

    /**
     * Copies each accepted section of the visual track at list index trackLayer into a cross-faded
     * audio section with the same source and target times and the value 500. Returns null when no
     * section is accepted.
     */
    private AudioTrack buildAudioTrack(int trackLayer) {
        AudioTrack audioTrack = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        VisualTrack visualTrack = visualTracks.get(trackLayer);
        for (TrackSection visualSection : visualTrack.getSections()) {
            if (!acceptsSection((VisualTrackSection) visualSection)) {
                continue;
            }
            AudioTrackSection audioSection = new AudioTrackSection(visualSection.getUrl(), visualSection.getSourceStart(), visualSection.getSourceEnd(), visualSection.getTargetStart(), visualSection.getTargetEnd(),
                    AudioTrackSection.AudioEffect.Xfaded, 500);
            audioTrack.addSection(audioSection);
        }
        if (audioTrack.getSections().size() == 0) {
            return null;
        }
        return audioTrack;
    }

    private boolean acceptsSection(VisualTrackSection section) {
        return false;
    }

    public void setFilter(RealTimesFilter filter) {
        this.filter = filter;
    }

    public void addTransition(RealTimesTransition rtTransition, int vTransition)
    {
        this.compositionTrack.applyTransitions(rtTransition, vTransition);
    }

    /**
     * Replaces the narration with a single recording section for narrationUrl. Only a track that
     * is not a recording is saved, so repeated recordings keep the last finished narration for
     * restoreNarration.
     */
    public void setNarration(URL narrationUrl) {
        final AudioTrackSection audioSection ;

        if ((narrationTrack != null) && (narrationTrack.getAudioTrackType() != AudioTrack.AudioTrackType.RecordingNarration)) {
            this.savedNarrationTrack = this.narrationTrack;   // save the previous narration track
        }

        this.narrationTrack = new AudioTrack(AudioTrack.AudioTrackType.RecordingNarration);
        audioSection = new AudioTrackSection(narrationUrl, 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);
        narrationTrack.addSection(audioSection);  // single narration audio track
    }
    public void setEnabled(boolean state) {this.enabled = state;}
    public boolean isEnabled() {return this.enabled;}

    /**
     * Valid layers are 0 and 1. Both audio tracks are built together on the first call and cached;
     * entries may be null, and a list holding nulls still counts as built, so the tracks are not
     * rebuilt.
     */
    public AudioTrack getAudioTrack(int trackLayer){
        if (trackLayer < 0 || trackLayer > 1){
            return null;
        }
        if (audioTracks.size() == 0) {
            audioTracks.add(buildAudioTrack(0));   // XFading fg track
            audioTracks.add(buildAudioTrack(1));   // XFading bg track
        }

        return audioTracks.get(trackLayer);
    }


    /**
     * Counts sections without transitions by shape. Width greater than height counts as landscape,
     * and a ratio under 1.75 also counts as 4:3. Sections without a size are left out of the
     * totals, and isPortrait feeds fpanoramic. Percentages are taken against landscape plus
     * portrait.
     */
    public EglVisualSurface.AutoScaling computeAutoScaling() {
        int featuredPortrait = 0;
        int featuredLandscape = 0;
        int featuredLandscape43 = 0;
        int fpanoramic = 0;

        for (TrackSection section : getAllSections()) {
            VisualTrackSection vsection = (VisualTrackSection) section;
            if (vsection.hasTransition()) continue;
            if (vsection.isPortrait()) fpanoramic++;
            int width = vsection.getWidth();
            int height = vsection.getHeight();
            if (width < 1 || height < 1) {
                // not available
            } else if (width > height) {
                featuredLandscape++;
                if ((float) width / height < 1.75f) featuredLandscape43++;
            } else {
                featuredPortrait++;
            }
        }
        RtLog2.debug("RP-RT-Engine", "Landscape items=" + featuredLandscape + " Landscape4:3 items=" + featuredLandscape43 + " Portrait items=" + featuredPortrait);
        int featured = featuredLandscape + featuredPortrait;
        if (featured > 0) {
            int portraitPercentage = (int)(featuredPortrait / (float) featured * 100f);
            int featured43Percentage = (int)(featuredLandscape43 / (float) featured * 100f);
            int panoramicPercentage = (int)(fpanoramic / (float) featured * 100f);
            RtLog2.debug("RP-RT-Engine", "Percentage of portrait items=" + portraitPercentage );
            RtLog2.debug("RP-RT-Engine", "Percentage of landscape 4:3 items=" + featured43Percentage );
            RtLog2.debug("RP-RT-Engine", "Percentage of panoramic items=" + panoramicPercentage );

            // Example: one portrait and three landscape sections give 25% portrait, so with
            // fpanoramic under 25% the result is aspectFillScreen. Four landscape sections with
            // two at 4:3 give 0% portrait and 50% 4:3, so the result is aspectFill43Box.
            if ((portraitPercentage >= 25) && (panoramicPercentage < 25) )
                return EglVisualSurface.AutoScaling.aspectFillScreen;
            else if ((portraitPercentage < 25) && (featured43Percentage < 25))
                return EglVisualSurface.AutoScaling.none;
            return EglVisualSurface.AutoScaling.aspectFill43Box;
        }
        return EglVisualSurface.AutoScaling.none;
    }

    /**
     * Matches on the track's layer field, not its list index, and returns null when no track has
     * that layer.
     */
    public VisualTrack getVisualTrack(int trackLayer){
        for (VisualTrack vt : this.visualTracks)
            if (vt.getLayer() == trackLayer)
                return vt;
        return null;
    }

    /**
     * Foreground sections come first, then background. Both layers must exist, or getSections is
     * called on null and throws NullPointerException.
     */
    public List<TrackSection> getAllSections() {
        VisualTrack fgTrack = getVisualTrack(0);
        VisualTrack  bgTrack = getVisualTrack(1);

        List<TrackSection> allSections = new ArrayList<>();
        allSections.addAll(fgTrack.getSections());
        allSections.addAll(bgTrack.getSections());

        return allSections;
    }

    public AudioTrack getNarrationTrack() {
        return this.narrationTrack;
    }

    // Truncate this composition to the specified duration
    public void truncateTo(int millis) {
        // The timeline length is the target end of the last transition-track section. A negative
        // target, or a composition that is already no longer than millis, is left unchanged.
        if (millis < 0){
            return;
        }
        final List<TrackSection> trackSections = this.compositionTrack.getSections();
        int originalDuration = trackSections.get(trackSections.size()-1).getTargetEnd();
        if (originalDuration <= millis) {
            return;  // no need to truncate - current composition is shorter
        }

        //transitions
        for (TrackSection section : trackSections) {
            // Transition sections are scaled in both source and target time, so they stay aligned
            // with the shortened timeline.
            section.setSourceStart(scaleTime(section.getSourceStart(), originalDuration, millis));
            section.setSourceEnd(scaleTime(section.getSourceEnd(), originalDuration, millis));
            section.setTargetStart(scaleTime(section.getTargetStart(), originalDuration, millis));
            section.setTargetEnd(scaleTime(section.getTargetEnd(), originalDuration, millis));
        }
        compositionTrack.setDuration(millis); // set the timeline duration of the transition track

        // demuxed tracks
        for (VisualTrack track : visualTracks) {
            for (TrackSection section : track.getSections()) {
                section.setTargetStart(scaleTime(section.getTargetStart(), originalDuration, millis));
                section.setTargetEnd(scaleTime(section.getTargetEnd(), originalDuration, millis));
                // Clips get scaled target times, and the source end is recomputed so the source
                // span equals the new target span; the clip is trimmed, not sped up. Example:
                // original 20,000 and millis 10,000 turn target 4,000-8,000 with source
                // 1,000-5,000 into target 2,000-4,000 with source 1,000-3,000.
                section.setSourceEnd(section.getSourceStart() + section.getTargetEnd() - section.getTargetStart());
            }
            track.setDuration(millis);
        }

        //narration
        if (narrationTrack == null) {
            return;
        }
        for (TrackSection section : narrationTrack.getSections()) {
            section.setTargetStart(scaleTime(section.getTargetStart(), originalDuration, millis));
            section.setTargetEnd(scaleTime(section.getTargetEnd(), originalDuration, millis));
            section.setSourceEnd(section.getSourceStart() + section.getTargetEnd() - section.getTargetStart());
        }
        narrationTrack.setDuration(millis);
    }

    /**
     * Uses the section each track gives for previousBoundary(Integer.MAX_VALUE). Returns -1 unless
     * both sections exist, neither has an in-transition, and at least one has an out-transition.
     * Otherwise it averages the start of the section with the out-transition and the end of the
     * other: fg start 8,000 and bg end 10,000 give 9,000.
     */
    public long getTransitionMidpoint() {

        VisualTrack fgTrack = getVisualTrack(0);
        VisualTrack bgTrack = getVisualTrack(1);

        VisualTrackSection fgSection = fgTrack.visualSectionAt(fgTrack.previousBoundary(Integer.MAX_VALUE));
        VisualTrackSection bgSection = bgTrack.visualSectionAt(bgTrack.previousBoundary(Integer.MAX_VALUE));
        if (!(fgSection!=null && bgSection!=null && !fgSection.hasInTransition() && !bgSection.hasInTransition() && (fgSection.hasOutTransition() || bgSection.hasOutTransition()))) {
            return -1;
        }
        return fgSection.hasOutTransition() ? (fgSection.getTargetStart() + bgSection.getTargetEnd()) / 2 : (bgSection.getTargetStart() + fgSection.getTargetEnd()) / 2;
    }

    /**
     * Applies only when the foreground section at time 0 has an in-transition and the background
     * section at its next boundary after 0 exists without any transition; otherwise returns -1.
     * Example: fg end 2,000 and bg start 1,000 give 1,500.
     */
    public long getLeadInMidpoint() {
        VisualTrack fgTrack = getVisualTrack(0);
        VisualTrack bgTrack = getVisualTrack(1);
        VisualTrackSection fgSection = fgTrack.visualSectionAt(0L);
        // only do this for when first section has a lead-in
        if(!fgSection.hasInTransition()) {
            return -1;
        }

        VisualTrackSection bgSection = bgTrack.visualSectionAt(bgTrack.nextBoundary(0L));
        if(bgSection==null || bgSection.hasTransition()) {
            return -1;
        }

        return (fgSection.getTargetEnd() + bgSection.getTargetStart()) / 2;
    }

    public TransitionTrack getCompositionTrack() {
        return this.compositionTrack;
    }

    /**
     * Returns the largest visual track duration, or 0 when there are no visual tracks.
     */
    public int getMaxTrackLayer() {
        int maxTrackLayer = 0;
        for(VisualTrack track: visualTracks) {
            if(track.getDuration() > maxTrackLayer) {
                maxTrackLayer = track.getDuration();
            }
        }
        return maxTrackLayer;
    }

    public RealTimesFilter getFilter() {
        return filter;
    }

    public HelixVideoTranscoder.Profile getProfile() {
        return this.profile;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for(int trackLayer = 0; trackLayer < visualTracks.size(); trackLayer++) {
            stringBuilder.append("VisualTrack #" + trackLayer + "\n").append(visualTracks.get(trackLayer).toString());
        }
        stringBuilder.append("CompositionTrack\n").append(compositionTrack.toString());
        // narrationTrack must be set here, because its toString is called directly.
        stringBuilder.append("AudioTrack\n").append(narrationTrack.toString());
        return stringBuilder.toString();
    }

    /**
     * Puts back the narration saved by setNarration, which is null if nothing was saved.
     */
    public void restoreNarration() {
        narrationTrack = savedNarrationTrack;
    }

}
