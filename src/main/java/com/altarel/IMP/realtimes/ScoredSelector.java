/*
 * Picks one candidate from a list that subclasses fill, and caches the pick on the first select
 * call. With several candidates it takes the highest primary score. If that score does not exceed
 * 0.5, it instead takes the highest tie score, starting from that pick.
 */
package com.altarel.IMP.realtimes;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/*
 * The ScoredSelector class provides selection capabilities. It provides a selection strategy based on two scoring
 * algorithms.
 */
abstract class ScoredSelector<T>
{
    protected List<T> candidates = new ArrayList<>();

    /* selection threshold */
    private final float threshold = 0.5F;

    /* selection algorithm */

    /**
     *委派子类实现主要评分。
     *
     * @param t 待评分的对象
     */
    protected abstract float score(@NonNull T t);

    /**
     * 当最佳候选的主要评分未超过阈值时使用的次要评分，由此子类实现。<br>
     *
     * @param t 候选对象
     */
    protected abstract float tieScore(@NonNull T t);

    /* selection record & internal impl */

    final float minScore = 0.0F;

    @NonNull
    private T bestByScore(@NonNull T defaultOne) {
        float defaultScore = score(defaultOne);
        T best = defaultOne;
        for (T candidate : candidates) {
            // Only a strictly greater score replaces the current best, so the default keeps ties,
            // and earlier candidates keep ties against later ones.
            if (candidate != defaultOne && score(candidate) > defaultScore) {
                best = candidate;
                defaultScore = score(best);
            }
        }
        return best;
    }

    @NonNull
    private T bestByTieScore(@NonNull T defaultOne) {
        float defaultScore = tieScore(defaultOne);
        T best = defaultOne;
        for (T candidate : candidates) {
            if (candidate != defaultOne && tieScore(candidate) > defaultScore) {
                best = candidate;
                defaultScore = tieScore(best);
            }
        }
        return best;
    }

    private T selected = null; // 缓存的选择

    /**
     * 1、如果来源候选一个没有，那选择也没有<br>
     * 2、如果只有一个，返回这个<br>
     * 3、有多个，选最好的，超过阈值直接返回，反之，看谁的第二得分更高<br>
     */
    private T computeSelection() {
        T result = null;
        if (candidates.size() == 0) {
            result = null;
        } else if (candidates.size() == 1) {
            result = candidates.get(0);
        } else {
            // multiple candidates
            T defaultBest = bestByScore(candidates.get(1)); // try from offset 1
            if (passesThreshold(defaultBest)) {
                result = defaultBest;
            } else {
                result = bestByTieScore(defaultBest);
            }
        }
        return result;
    }

    private boolean passesThreshold(T t) {
        return score(t) > threshold;
    }

    T select() {
        // An empty list yields null, which is not cached and is recomputed on every call.
        // Candidates added after a non-null result are ignored.
        if(selected == null) {
            selected = computeSelection();
        }
        return selected;
    }
}
