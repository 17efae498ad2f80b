package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.media4.FallbackSceneAnalyzer;
import app.media4.ItemRecord;
import app.media4.ItemStore;
import app.media4.RtLog2;
import app.media4.StoryItemSource;
import app.media4.VideoSceneAnalyzer;

/**
 * 根据媒体项构建VideoSegment列表。
 */
public class VideoSegmentBuilder
{
    /*
     * Video segment (input for the VideoSegment) builder listener
     */
    public interface VideoSegmentListener
    {
        /**
         * VideoSegment构建过程的进展通知
         *
         * @param planner 通知事件的来源VideoSegment构建器
         * @param completionRate 实际的完成率
         */
        void onProgress(VideoSegmentBuilder planner, float completionRate);
    }

    /*
     * private variables
     */
    private StoryItemSource primaryFinder;
    private StoryItemSource fallbackFinder;
    private ItemStore cache;

    private VideoSegmentListener listener;
    private float lastReported = -10f;
    private long startTime;
    private long maxTotal; // maximum approximate total
    private long minDuration;
    private long transitionGap;

    /**
     * 初始化VideoSegmentBuilder实例
     *
     * @param startTime 传给场景分析器的时间参数（毫秒）
     * @param minDuration 最短持续时间
     * @param maxTotal 预期持续时间
     * @param cache 要使用的缓存对象
     * @param listener 为跟踪VideoSegmentBuilder进度的组件提供的回调
     */
    public VideoSegmentBuilder(long startTime, long minDuration, long maxTotal, ItemStore cache, VideoSegmentListener listener)
    {
        this.startTime = startTime;
        this.minDuration = minDuration;
        this.maxTotal = maxTotal;
        transitionGap = Math.max(2 * minDuration + 1800L, startTime);

        this.listener = listener;
        primaryFinder = new VideoSceneAnalyzer(minDuration, startTime);
        fallbackFinder =  new FallbackSceneAnalyzer(startTime);
        this.cache = cache;
    }

    /**
     * Convert an ItemRecord to VideoSegment
     */
    private VideoSegment toVideoSegment(ItemRecord rec)
    {
        // The desired duration is at least minDuration, while the record's own duration is kept.
        // Example: a 1500 ms record with minDuration 2000 gets 1500 and 2000.
        long desiredDuration = Math.max(minDuration, rec.getDuration());
        return new VideoSegment(rec.getUrl(), rec.getOffset(), rec.getDuration(), desiredDuration);
    }

    /**
     * Retrieve the candidate records for the specified item, from the cache or by
     * analyzing the item, sorted by descending score.
     */
    private List<ItemRecord> findCandidates(MediaItem item)
    {
        String gpid = item.getGlobalPersistentID();
        List<ItemRecord> candidates = cache.loadItems(gpid);

        // A null from the cache is a miss. An empty result is saved as well.
        if (candidates == null) {
            // Only items on the local device get VideoSceneAnalyzer, which also takes minDuration.
            StoryItemSource finder = item.isOnLocalDevice() ? primaryFinder : fallbackFinder;

            // compute the candidates for the item
            candidates = finder.getStoryItems(item);

            // store the candidates in the cache
            cache.saveItems(gpid, candidates);
        }

        // mergeSegments relies on this order and takes element 0 as the item's best.
        Collections.sort(candidates, SCORE_DESC);
        return candidates;
    }

    /**
     * Report progress to whoever is listening.
     */
    private static final double WEIGHTS[] = {0.6, 0.4}; // video-searching weight, merging weight

    private void reportProgress(int amount, int total, int phase)
    {
        if (listener == null) {
            return;
        }

        float partial = 0;
        // Phase 0 (search) spans 0 to 0.6 and phase 1 (merge) 0.6 to 1.0. phase must be 0 or 1.
        for ( int i = 0 ; i < phase ; i++) {
            partial = (float) (partial + WEIGHTS[i]);
        }

        float completionRate = (float) (partial + ((float) amount/(float) total) * WEIGHTS[phase]);
        // Reports only on a rise over the last report. lastReported starts at -10,
        // so the first call always reports.
        if (completionRate <= lastReported) {
            return;
        }

        lastReported = completionRate;

        listener.onProgress(this, completionRate);
    }

    private static final Comparator<ItemRecord> SCORE_DESC = new Comparator<ItemRecord>(){
        @Override
        public int compare(ItemRecord lhs, ItemRecord rhs) {
            return Double.compare(rhs.getScore(), lhs.getScore());
        }
    };
    private static final Comparator<ItemRecord> START_ASC = new Comparator<ItemRecord>(){
        @Override
        public int compare(ItemRecord lhs, ItemRecord rhs) {
            final long lhsST = lhs.getStartTime();
            final long rhsST = rhs.getStartTime();

            return lhsST < rhsST ? -1 : (lhsST > rhsST ? 1: 0);
        }
    };

    /**
     * Merge 每个资产的候选者：每个资产的最高分候选总被选中，其余按得分从高到低加入，直至达到请求的故事长度。
     */
    private List<VideoSegment> mergeSegments(List<List<ItemRecord>> perAssetCandidates)
    {
        List<ItemRecord> selected = new ArrayList<>();  //  we shall build the final list here
        List<ItemRecord> rest = new ArrayList<>();
        Iterator<List<ItemRecord>> iterator = perAssetCandidates.iterator();
        long currentTime = 0;

        // take the highest scoring item of each asset into the selection list,
        // and add the other items to the rest list.
        while (iterator.hasNext()) {
            List<ItemRecord> scoredItems = iterator.next();
            // selected = highest scoring item for a given asset
            ItemRecord firstSelection = scoredItems.remove(0);
            selected.add(firstSelection);
            // First picks are always kept, even if together they exceed maxTotal.
            currentTime += firstSelection.getDuration();

            // add the others to the leftovers list
            rest.addAll(scoredItems);
        }

        // add remaining items by order of rank, as much as possible
        Collections.sort(rest, SCORE_DESC);

        for (ItemRecord secondChoice : rest) {
            // Stops at the first record that does not fit, even if a shorter one further on would.
            if (secondChoice.getDuration() + currentTime > maxTotal) {
                break;
            } else {
                selected.add(secondChoice);
                currentTime += secondChoice.getDuration();
            }
        }

        // Sorts by start time across all sources. Only neighbours in this order are compared
        // below.
        Collections.sort(selected, START_ASC);

        // smooth out
        int i = 0;
        while (i < selected.size() - 1) {
            ItemRecord leftItem = selected.get(i);
            ItemRecord rightItem = selected.get(i+1);
            if (!leftItem.getUrl().equals(rightItem.getUrl())) { // left and right originate from different sources
                i = i + 1;
                continue;
            }
            long endOfLeft = leftItem.getStartTime() + leftItem.getDuration();
            long startOfRight = rightItem.getStartTime();
            // Same-source records closer than 1800 ms count as overlapping. Example: left 0–3000
            // and right at 4500 give 4800 > 4500, so the lower score is dropped; on equal scores
            // the left one stays.
            if (endOfLeft + 1800L > startOfRight) { // if they cross
                if (leftItem.getScore() >= rightItem.getScore()) { // keep the one with the highest score
                    // i is not advanced after a removal, so the survivor is compared with its new
                    // neighbour.
                    selected.remove(i+1);
                } else {
                    selected.remove(i);
                }
            } else {
                i = i + 1;
            }
            reportProgress(i, selected.size(), 1);
        }

        // transform the selected records to VideoSegments
        List<VideoSegment> videoSegments = new ArrayList<>();

        for (ItemRecord inputElement : selected) {
            videoSegments.add(toVideoSegment(inputElement));
        }

        return videoSegments;
    }

    /**
     * 为给定的媒体项构建VideoSegment列表。
     */
    public List<VideoSegment> buildSegments(List<MediaItem> mediaItems)
    {
        int count = mediaItems.size();
        List<List<ItemRecord>> allCandidates = new ArrayList<>();
        int progress = 0;
        reportProgress(progress, count, 0);

        // build the list of candidates for all items
        for (MediaItem item : mediaItems) {
            if (item.getAssetUrl() == null) {
                RtLog2.debug("RP-RealTimes", "?? no asset URL for: " + item);
            } else {
                List<ItemRecord> candidatesPerAsset = findCandidates(item);

                // Items with no candidates are left out, which mergeSegments requires.
                if (candidatesPerAsset.size() > 0) {
                    allCandidates.add(candidatesPerAsset);
                }
            }

            reportProgress(++progress, count, 0);
        }

        return mergeSegments(allCandidates);
    }
}
