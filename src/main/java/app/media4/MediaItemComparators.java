/*
 * Supplies two MediaItem orderings for sorting. One puts the oldest creation date first, with
 * undated items ahead of dated ones. The other puts the highest combined curation score first,
 * with items lacking curation info at the end.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.Comparator;
import java.util.Date;

public class MediaItemComparators {

    public static final Comparator<MediaItem> BY_CREATION_DATE = new Comparator<MediaItem>() {

        @Override
        public int compare(MediaItem m1, MediaItem m2) {

            Date d1 = m1.getCreationDate();
            Date d2 = m2.getCreationDate();

            // A null date sorts before any real date; two null dates compare equal.
            if (d1 == null)
                return d2 == null ? 0 : -1;

            if (d2 == null)
                return 1;

            return d1.compareTo(d2);
        }
    };

    public static final Comparator<MediaItem> BY_CURATION_SCORE = new Comparator<MediaItem>() {

        /**
         * Combine the 'interestingness' and 'face_score' values to a single score for ordering alone.
         * Items with a face score above 0.4 get an additional promotion.
         * @param curationInfo the curation info of the item
         * @return combinedScore
         */
        private double combinedScore (CurationInfo curationInfo) {
            double interestingness = curationInfo.getScore();
            double faceScore = curationInfo.getFacesScore();
            double promotion = 0.0;
            boolean promote = faceScore > 0.4;
            if (promote) {
                // Example: score 0.5 and face score 0.6 give promotion 0.6*1.5+0.3 = 1.2 and a
                // total of 2.3; a face score of exactly 0.4 adds no promotion, so the total is
                // 0.9.
                promotion = faceScore * 1.5 + 0.3;
            }

            return interestingness + faceScore + promotion;
        }

        @Override
        public int compare(MediaItem m1, MediaItem m2) {

            CurationInfo c1 = m1.getCurationInfo();
            CurationInfo c2 = m2.getCurationInfo();

            // Items without curation info go after those with it, the reverse of the creation-date
            // rule.
            if (c1 == null) {
                return c2 == null ? 0 : 1;
            } else if (c2 == null) {
                return -1;
            }

            if (m1 == m2) {
                return 0;
            } else
            {
                double s1 = combinedScore(c1);
                double s2 = combinedScore(c2);

                // Negated so that higher scores come first; equal scores compare as 0.
                int result = -Double.compare(s1, s2);
                return result;
            }
        }
    };
}
