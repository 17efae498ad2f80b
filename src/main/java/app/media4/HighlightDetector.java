/*
 * Finds highlight segments in a series of timed level samples. buildSegments first derives the
 * range, paddings and edge levels from the sample extremes. It then flags samples in one pass from
 * left to right, and each decision looks back at earlier flags through the helper scans. Each
 * maximal run of flagged samples becomes a Segment2, scored by its peak, by the drop to nearby
 * unflagged levels on each side and by its length. A segment is kept only when its clip fits
 * within the total duration. The helpers read fields that buildSegments sets, so they rely on it
 * setting them first.
 */
package app.media4;

import java.util.ArrayList;
import java.util.List;

public class HighlightDetector {
    
    /**
     * Levels used for indices before the first sample and after the last one; both are zero until
     * buildSegments sets them.
     */
    private int leftEdge;
    private int rightEdge;
    private int startPad;
    private int endPad;
    private int durationWeight;
    /**
     * Spread between the highest and lowest level; every ratio test in the flagging pass divides
     * by it.
     */
    private int range;
    private int threshold;
    
    /**
     * Running extremes that start at -1 and are never reset, so a later call to buildSegments
     * compares against values from earlier calls.
     */
    private int minLevel = -1;
    private int maxLevel = -1;
    
    /**
     * Sample times paired by index with levels; the scans compare differences against windows, so
     * the times are taken to rise with index.
     */
    private long[] times; 
    private int levels[];
    /**
     * Result of the flagging pass, one entry per sample; any index into it must be below
     * sampleCount.
     */
    private boolean flagged[];
    private long baseOffset;
    private long totalDuration;
    private long minDuration;
    private long maxDuration;
    
    /**
     * Keeps the given arrays without copying them, so later changes to them show up in
     * buildSegments.
     */
    public HighlightDetector(long[] times, int[] levels, long startTime, long totalDuration, long minDuration, long maxDuration) {
        this.times = times;
        this.levels = levels;
        this.baseOffset = startTime;
        this.totalDuration = totalDuration;
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
    }

    /**
     * Out-of-range indices read as the edge levels, so scans can step one past either end.
     */
    private int levelAt(int index) {
        if (index < 0) {
            return leftEdge;
        }
        if (index > sampleCount() - 1) {
            return rightEdge;
        }
        
        return levels[index];
    }
    
    /**
     * The index one past the last sample maps to totalDuration, which closes a run that reaches
     * the end; any other out-of-range index gives -1.
     */
    private long timeAt(int index) {
        if (index < 0 || index >= sampleCount() ) {
            if (index == sampleCount()) {
                return totalDuration;
            }
            
            return -1;
        }
        
        return times[index];
    }

    /**
     * Counts the unbroken flagged run just before index; for example, flags T,F,T,T with index 4
     * give 2.
     */
    private int countFlaggedBefore(int index) {
        int n = 0;
        int i = index - 1;
        while(i >= 0 && flagged[i]) {
            n++;
            i--;
        }
        
        return n;
    }

    /**
     * Time from the first sample of the flagged run before index to the sample at index; when the
     * previous sample is unflagged, i + 1 equals index and the result is 0.
     */
    private long runLength(int index) {
        int i = index - 1;
        while(i >= 0 && flagged[i]) {
            i--;
        }
        long run = timeAt(index) - timeAt(i + 1);
        return run;
    }

    /**
     * Highest level among the flagged samples just before index whose times lie within durationMs
     * of the previous sample; returns -1 when the previous sample is unflagged or index is 0.
     */
    private int maxLevelBefore(int index, long durationMs) {
        int maxLevel = -1;
        int i = index - 1;
        while(i >= 0) { 
            long dt = timeAt(index - 1) - timeAt(i);
            if (dt > durationMs) {
                break;
            }
            
            if (flagged[i]) {
                maxLevel = Math.max(maxLevel, levelAt(i));
            }
            else {
                break;
            }
            i--;
        }
        return maxLevel;
    }

    /**
     * Skips back over the flagged run, then takes the lowest level of the unbroken unflagged
     * stretch before it; returns leftEdge when nothing unflagged comes before.
     */
    private int minLevelBefore(int index) {
        int i = index - 1;
        while(i >= 0 && flagged[i]) {
            i--;
        }
        
        if (i < 0) {
            return leftEdge;
        }
        
        // the last unflagged sample is always taken, earlier ones only within 3500 ms
        int last = i;
        // The window is measured from the first sample of the run, or from index itself when no
        // run comes before it.
        long to = timeAt(i+1);
        int minLevel = -1; 
        while ( i >= 0) {
            // Stops at the first flagged sample or the first one outside the window.
            if (!flagged[i] && (i >= last || to - timeAt(i) <= 3500)) {
                int level = levelAt(i);
                if (minLevel == -1 || level < minLevel) {
                    minLevel = level;
                }
            }
            else {
                break;
            }
            i--;
        }
        return minLevel;
    }

    private int levelBefore(int index) {
        return levelAt(index - 1);
    }

    private long timeBefore(int index) {
        return timeAt(index - 1);
    }

    private int levelAfter(int index) {
        return levelAt(index + 1);
    }

    private long timeAfter(int index) {
        return timeAt(index + 1);
    }

    /**
     * Lowest level from index onward across unflagged samples within 3500 of the sample before
     * index. levelAt(index) is always included, and stepping to sampleCount adds rightEdge at time
     * totalDuration.
     */
    private int minLevelAfter(int index) {
        int minLevel = levelAt(index);
        int i = index;
        while(true) {
            // Index sampleCount is visited once so the right edge can take part; past it the scan
            // ends.
            if (i > sampleCount()) {
                break;
            }
            
            if ( (i >= sampleCount() || !flagged[i]) && i <= sampleCount()){
                if (timeAt(i) - timeAt(index - 1) <= 3500) {
                    int level = levelAt(i);
                    minLevel = Math.min(level, minLevel);
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
            
            i++;
        }
        
        return minLevel;
    }

    /**
     * When the arrays differ in length, the extra entries of the longer one are ignored.
     */
    private int sampleCount() {
        return Math.min(times.length, levels.length);
    }

    /**
     * First index of the highest level in [start, end); ties keep the earliest, and -1 is returned
     * when the range is empty or no level exceeds -1.
     */
    private int indexOfMaxLevel(int start, int end) {
        int max = -1;
        int index = -1;
        for (int i=start; i<end; i++) {
            int a = levelAt(i);
            if (a > max) {
                max = a;
                index = i;
            }
        }
        return index;
    }

    /**
     * Needs at least one sample, since flagged[0] is written unconditionally.
     */
    public List<Segment2> buildSegments() {
        List<Segment2> answer = new ArrayList<Segment2>();
        
        for (int i=0; i<sampleCount(); i++) {
            int levelAt = levelAt(i);
            minLevel = (minLevel == -1 || levelAt < minLevel) ? levelAt : minLevel;
            maxLevel = (maxLevel == -1 || levelAt > maxLevel) ? levelAt : maxLevel;
        }
        
        // With levels from 10 to 90, integer arithmetic gives range 80, both pads 20,
        // durationWeight 13 and threshold 6.
        range = maxLevel - minLevel;
        startPad = range / 4;
        endPad = startPad;
        durationWeight = range / 6;
        
        // Edge levels sit one pad below the end samples but never below the minimum; for example,
        // a first level of 25 gives max(10, 5) = 10.
        leftEdge = Math.max(minLevel, levelAt(0) - startPad);
        rightEdge = Math.max(minLevel, levelAt(sampleCount()-1) - endPad);
        
        threshold = (int)(range * 0.08);

        
        flagged = new boolean[sampleCount()];
        flagged[0] = true; // the first sample is always flagged
        
        //build list of all flagged sample points
        
        for(int i=1; i<sampleCount();) {
            int current = levelAt(i);
            // A sample right after a flagged one decides whether the run goes on; any other sample
            // decides whether a new run starts.
            if (i > 0 && flagged[i-1]) {
                // continue the flagged run unless one of the stop conditions holds

                int maxBefore = maxLevelBefore(i, 3500);
                int countFlaggedBefore = countFlaggedBefore(i);
                
                // At the last sample, timeAfter gives totalDuration and levelAfter gives
                // rightEdge, so the tests still have a neighbour.
                long tBefore = timeBefore(i);
                long tNext = timeAfter(i);
                
                int before = levelBefore(i);
                int next = levelAfter(i);
                
                long runLength = runLength(i);
                
                int nextMax = maxLevelBefore(i, 3500);

                // Each test compares a level difference as a fraction of range; with range 80,
                // startStop needs current more than 6.4 below the recent maximum. With range 0
                // these double divisions give NaN or infinity instead of throwing.
                boolean startStop = maxBefore > 0 && (maxBefore - current)/(double)range > .08;
                boolean manyFlagged = countFlaggedBefore >= 2;
                boolean longGap = tBefore > 0 && tNext > 0 && tNext - tBefore > 3500;
                boolean varied = (next-before)/(double)range <= 0.08;
                boolean belowMax = maxBefore > 0 && (maxBefore-next)/(double)range >= 0.02;
                boolean newRise = (next - current)/(double)range >= 0.2;
                boolean dropOff = runLength > 500 && (next - nextMax)/(double)range > .6;
                boolean slowingDown = runLength > 1500 && next > 0 && nextMax > 0 && (next - nextMax)/(double)range > .2;
                
                // The run ends when startStop holds and neither bracketed alternative clears it,
                // or when newRise holds together with dropOff or slowingDown.
                boolean flag = (!startStop || (!manyFlagged && !longGap && !varied) || (!longGap && !belowMax && !newRise)) &&
                        ((!dropOff && !slowingDown) || !newRise);
                
                flagged[i] = flag;
                
            }
            else {
                int minBefore = minLevelBefore(i);
                
                double temp = levelAt(i);
                
                // flag when the level rises clearly above the preceding minimum
                boolean flag = (temp - minBefore)/range > 0.08;
                flagged[i] = flag;
            }
            i++;
        }
        
        // Walks the flags once and turns each maximal flagged run [start, end) into one candidate
        // segment.
        int start = 0;
        while(start < sampleCount()) {
            // move to start
            while(start < sampleCount() && !flagged[start]) {
                start++;
            }
            if (start >= sampleCount()) {
                break;
            }
            int end = start;
            while(end < sampleCount() && flagged[end]) {
                end++;
            }

            Segment2 segment = new Segment2();
            int maxIndex = indexOfMaxLevel(start, end);
            int minBefore = minLevelBefore(start);
            // end is the first unflagged sample after the run, or sampleCount, so the right side
            // is measured from just past the run.
            int minAfter = minLevelAfter(end);
            
            segment.startTime = timeAt(start);
            // When the run reaches the last sample, end equals sampleCount and the end time is
            // totalDuration.
            segment.endTime = timeAt(end);
            segment.absoluteStart = baseOffset + segment.startTime;
            segment.duration = segment.endTime - segment.startTime;
            segment.peakLevel = levelAt(maxIndex);
            segment.peakTime = timeAt(maxIndex);
            
            // A run that starts at sample 0 has no real left neighbour, so startPad is used
            // instead.
            segment.leftPad = start == 0 ? startPad : segment.peakLevel - minBefore;
            segment.rightPad = segment.peakLevel - minAfter;
            // Duration counts in whole seconds through long division, capped at 4. For example,
            // peak 90, leftPad 40, rightPad 30, duration 2600 and weight 13 give 90 + 30 + 9.9 +
            // 2*13 = 155.9.
            segment.score = segment.peakLevel 
                    + segment.leftPad * 0.75
                    + segment.rightPad * 0.33  
                    + (Math.min(segment.duration, 4000) / 1000) * durationWeight;
            // Divides by the overall maximum level; 155.9 / 90 gives about 1.73, so values can
            // exceed 1.
            segment.normalizedScore = segment.score / maxLevel;
            // Clamps the run length into [minDuration, maxDuration], and minDuration wins if the
            // bounds cross; for example, 2600 with bounds 3000 and 6000 gives 3000.
            segment.clipLength = Math.max(Math.min(segment.duration, maxDuration), minDuration);
            segment.clipStart = segment.startTime;
            segment.clipEnd = segment.clipStart + segment.clipLength;
            // A clip stretched to minDuration can run past the end; such segments are dropped.
            if (segment.clipEnd <= totalDuration) {
                answer.add(segment);
            }
            
            // move to end
            start = end;
        }

        return answer;
    }

    /**
     * An inner class, so each instance keeps a reference to its detector; the detector writes the
     * private fields directly, and only four of them have getters.
     */
    public class Segment2 {
        private long startTime;
        private long endTime;
        /**
         * startTime shifted by the startTime passed to the detector's constructor.
         */
        private long absoluteStart;
        private long duration;
        private int peakLevel;
        private long peakTime;
        private int leftPad;
        private int rightPad;
        private double score;
        private double normalizedScore;
        private long clipLength;
        private long clipStart;
        private long clipEnd;
        public long getAbsoluteStart() {
            return absoluteStart;
        }
        public long getClipLength() {
            return clipLength;
        }
        public long getClipStart() {
            return clipStart;
        }
        public double getNormalizedScore() {
            return normalizedScore;
        }
    }
    
}
