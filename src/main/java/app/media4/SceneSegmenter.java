/*
 * Finds active stretches in a video from per-frame levels and times, and turns each stretch into a
 * scored clip. segments() first derives the level range and edge floors, then marks frames in one
 * forward pass. An unmarked frame opens a run when it rises over the quiet floor before it, and a
 * run continues until drop tests end it. A second pass groups each run of marked frames into a
 * Segment2 with peak, attack, fall, score and a bounded clip length. Every helper reads the
 * boundary array, so the helpers are only valid during segments().
 */
package app.media4;

import java.util.ArrayList;
import java.util.List;

public class SceneSegmenter
{

  private static final long MAX_IDLE_TIME = 3500;

  private static final int MIN_LEVEL = -1;

  private static final int MAX_LEVEL = -1;

  private long[] times;

  private int[] levels;

  private boolean[] boundary;

  private int range;

  private int quarter;

  private int quarterMargin;

  private int sixth;

  private int firstFloor;

  private int lastFloor;

  private int minDrop;

  private long offset;

  private long endTime;

  private long minLength;

  private long maxLength;

  /**
   * The arrays are kept by reference; if their lengths differ, size() uses the shorter one.
   */
  public SceneSegmenter(long[] frameTimes, int[] frameSizes, long timeOffset, long videoDuration,
      long minClipLength, long maxClipLength)
  {
    times = frameTimes;
    levels = frameSizes;
    offset = timeOffset;
    endTime = videoDuration;
    minLength = minClipLength;
    maxLength = maxClipLength;
  }

  /**
   * Returns the index of the highest level in [first, last), the earliest on ties, or -1 when the
   * range is empty.
   */
  private int peakIndex(int first, int last)
  {
    int maxIndex = -1;

    int maxLevel = -1;

    for (int i = first; i < last; i++)
    {
      int level = level(i);
      if (level > maxLevel)
      {
        maxIndex = i;
        maxLevel = level;
      }
    }

    return maxIndex;
  }

  /**
   * Returns the highest level among the marked frames just before index. It walks back while
   * frames stay marked and lie within maxTimeDistance of frame index - 1, and returns -1 when
   * frame index - 1 is not marked.
   */
  private int maxLevelInWindow(int index, long maxTimeDistance)
  {
    int maxLevel = MIN_LEVEL;

    int current = index - 1;

    while (current >= 0 && time(index - 1) - time(current) <= maxTimeDistance && boundary[current])
    {
      maxLevel = Math.max(maxLevel, level(current));
      current--;
    }

    return maxLevel;
  }

  private long runDuration(int index)
  {
    int start = index - 1;
    while (start >= 0 && boundary[start])
    {
      start--;
    }

    long end = time(index);

    return end - time(start + 1);
  }

  private int size()
  {
    return Math.min(times.length, levels.length);
  }

  private int level(int index)
  {
    if (index < 0)
    {
      return firstFloor;
    }
    else if (index > size() - 1)
    {
      return lastFloor;
    }
    else
    {
      return levels[index];
    }
  }

  /**
   * One past the last frame maps to the video end time, so a run reaching the end still gets an
   * end time. Any other out-of-range index gives -1, which the > 0 checks in segments() screen
   * out.
   */
  private long time(int index)
  {
    if (index >= 0 && index < size())
    {
      return times[index];
    }
    else if (index == size())
    {
      return endTime;
    }
    else
    {
      return -1;
    }
  }

  /**
   * Returns the lowest level of the unmarked frames just before the marked run that ends at index
   * - 1. It goes back no further than the previous run or MAX_IDLE_TIME before that run's first
   * frame, and the nearest unmarked frame always counts. With no unmarked frame before index, it
   * returns firstFloor.
   */
  private int floorBefore(int index)
  {
    int nearestBoundary = index - 1;

    while (nearestBoundary >= 0 && boundary[nearestBoundary])
    {
      nearestBoundary--;
    }

    if (nearestBoundary < 0)
    {
      return firstFloor;
    }

    long nearestTime = time(nearestBoundary + 1);

    int floor = -1;

    int current = nearestBoundary;

    while (current >= 0
        && !boundary[current]
        && (nearestBoundary <= current || nearestTime - time(current) <= MAX_IDLE_TIME))
    {
      int level = level(current);

      if (floor == -1 || level < floor)
      {
        floor = level;
      }

      current--;
    }

    return floor;
  }

  /**
   * Returns the lowest level from index onward over unmarked frames, while they lie within
   * MAX_IDLE_TIME of frame index - 1. This includes the virtual frame at size(), whose level is
   * lastFloor.
   */
  private int floorAfter(int index)
  {
    int floor = level(index);

    for (int current = index; (current >= size() || !boundary[current]) && current <= size()
        && time(current) - time(index - 1) <= MAX_IDLE_TIME; current++)
    {
      floor = Math.min(floor, level(current));
    }

    return floor;
  }

  private int nextLevel(int index)
  {
    return level(index + 1);
  }

  private long nextTime(int index)
  {
    return time(index + 1);
  }

  private int previousLevel(int index)
  {
    return level(index - 1);
  }

  private long previousTime(int index)
  {
    return time(index - 1);
  }

  private int runLength(int index)
  {
    int count = 0;
    int position = index - 1;
    while (position >= 0 && boundary[position])
    {
      count++;
      position--;
    }
    return count;
  }

  public List<Segment2> segments()
  {
    List<Segment2> segments = new ArrayList<Segment2>();

    // Determine range
    for (int i = 0; i < size(); i++)
    {
      int level = level(i);

      if (minLevel == MIN_LEVEL || level < minLevel)
      {
        minLevel = level;
      }

      if (maxLevel == MAX_LEVEL || level > maxLevel)
      {
        maxLevel = level;
      }
    }

    // Empty arrays throw at boundary[0] below; equal levels give range 0, which makes the
    // divisions by range below give NaN or infinity.
    range = maxLevel - minLevel;

    quarter = range / 4;
    quarterMargin = quarter;
    sixth = range / 6;

    // The edge floors sit a quarter of the range below the first and last levels, but never below
    // the minimum. Example: min 100, range 1000 and first level 500 give firstFloor 250. Frame 0
    // then opens a run, since (500 - 250) / 1000 = 0.25 > 0.08.
    firstFloor = Math.max(minLevel, level(0) - quarter);

    lastFloor = Math.max(minLevel, level(size() - 1) - quarterMargin);

    minDrop = (int) (range * 0.08);

    boundary = new boolean[size()];

    boundary[0] = true;

    int i = 0;

    while (i < size())
    {
      int currentLevel = level(i);

      // Inside a run, frame i stays marked unless condition1 or condition2 ends it. The local
      // maxLevel here shadows the field.
      if (i > 0 && boundary[i - 1])
      {
        int maxLevel = maxLevelInWindow(i, MAX_IDLE_TIME);

        // drastic: the recent run peak is over 8% of range above this frame. pause: the run
        // already has two frames before i. tooLong and big1: the neighbouring frames are over
        // MAX_IDLE_TIME apart. timeGap: the next level rises at most 8% of range over the previous
        // one. gain: the next level sits at least 2% of range under the run peak. drops: the next
        // level rises at least 20% of range over this one.
        boolean drastic = maxLevel > 0 && (maxLevel - (double) currentLevel) / range > 0.08;
        boolean pause = runLength(i) >= 2;
        boolean tooLong = previousTime(i) > 0 && nextTime(i) > 0
            && nextTime(i) - previousTime(i) > MAX_IDLE_TIME;
        boolean timeGap = (nextLevel(i) - previousLevel(i)) / (double) range <= 0.08;
        boolean big1 = previousTime(i) > 0 && nextTime(i) > 0
            && nextTime(i) - previousTime(i) > MAX_IDLE_TIME;

        boolean gain = maxLevel > 0 && (maxLevel - (double) nextLevel(i)) / range >= 0.02;

        boolean drops = (nextLevel(i) - (double) currentLevel) / range >= 0.2;

        // evaluated regardless of the run duration
        boolean tooHighDrop = runDuration(i) > 500
            & (nextLevel(i) - maxLevelInWindow(i, MAX_IDLE_TIME)) / (double) range > 0.6;

        boolean bigDrop = runDuration(i) > 1500
            && nextLevel(i) > 0
            && maxLevelInWindow(i, MAX_IDLE_TIME) > 0
            && (nextLevel(i) - maxLevelInWindow(i, MAX_IDLE_TIME)) / (double) range > 0.2;

        boolean drastic2 = (nextLevel(i) - (double) currentLevel) / range >= 0.2;

        // The run ends at frame i only when drastic holds, one of pause, tooLong or timeGap holds,
        // and one of big1, gain or drops holds.
        boolean condition1 = !(drastic && (pause || tooLong || timeGap) && (big1 || gain || drops));
        // This frame is cleared if the next level rises at least 20% of range above it and either
        // drop test holds; tooHighDrop needs a rise of more than 60% of range.
        boolean condition2 = !tooHighDrop && !bigDrop || !drastic2;
        boundary[i] = condition1 && condition2;

      }
      else
      {
        // Here boundary[i - 1] is false, or i is 0 and firstFloor is used, so the floor comes from
        // the quiet stretch ending at i - 1. The frame opens a run when it stands more than 8% of
        // range over that floor.
        int floor = floorBefore(i);
        double height = (currentLevel - (double) floor) / range;
        boundary[i] = height > 0.08;
      }

      i++;
    }

    int start = 0;
    while (start < size())
    {
      while (start < size() && !boundary[start])
      {
        start++;
      }

      int end = start;
      while (end < size() && boundary[end])
      {
        end++;
      }

      Segment2 segment = new Segment2();

      int peakIndex = peakIndex(start, end);

      int floorStart = floorBefore(start);

      int floorEnd = floorAfter(end);

      segment.startTime = time(start);
      segment.endTime = time(end);
      segment.absoluteStart = offset + segment.startTime;
      segment.length = segment.endTime - segment.startTime;
      segment.peakLevel = level(peakIndex);
      segment.peakTime = time(peakIndex);
      segment.attack = start == 0 ? quarter : segment.peakLevel - floorStart;
      segment.fall = segment.peakLevel - floorEnd;
      // The length bonus uses integer division, so only whole thousands of the length count, up to
      // four. Example: a length of 2500 adds 2 * sixth.
      segment.score = segment.peakLevel + 0.75 * segment.attack + 0.33 * segment.fall
          + (Math.min(segment.length, 4000) / 1000) * sixth;
      // Here maxLevel is the field, the highest level over all frames.
      segment.relativeScore = segment.score / maxLevel;

      // clippedLength keeps the length within [minLength, maxLength]. The clip runs from startTime
      // for that long, so it can outlast the run when minLength exceeds it.
      segment.clippedLength = Math.max(Math.min(segment.length, maxLength), minLength);
      segment.start = segment.startTime;
      segment.end = segment.start + segment.clippedLength;

      // Clips ending past the video end are dropped. This also drops the empty run built when
      // start reaches size(), whose clip begins at endTime, as long as minLength is positive.
      if (segment.end <= endTime)
      {
        segments.add(segment);
      }

      start = end;
    }

    return segments;
  }

  private int minLevel = MIN_LEVEL;

  private int maxLevel = MAX_LEVEL;

  /**
   * Represents one detected run. Its times are relative to the video, except absoluteStart, which
   * adds the constructor's offset.
   */
  public class Segment2
  {

    private long startTime;

    private long endTime;

    private long absoluteStart;

    private long length;

    private int peakLevel;

    private long peakTime;

    private int attack;

    private int fall;

    private double score;

    private double relativeScore;

    private long clippedLength;

    private long start;

    private long end;

    public Segment2()
    {

    }

    public long getAbsoluteStart()
    {
      return absoluteStart;
    }

    public long getClippedLength()
    {
      return clippedLength;
    }

    public long getStart()
    {
      return start;
    }

    public double getRelativeScore()
    {
      return relativeScore;
    }
  }

}
