/*
 * Builds and combines histograms of integers, each kept as two parallel arrays: values sorted
 * ascending with no duplicates, and counts holding how often each value occurred. The public
 * constructor derives them from raw ints by masking each to its low 24 bits, sorting, and counting
 * runs of equal values. merge walks two such histograms in step, and filterCountAbove copies out
 * the entries whose count passes a threshold. Each of these returns a new instance rather than
 * changing an existing one.
 */
package app.media4;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class IntHistogram {
    private final int[] values;
    private final int[] counts;

    /**
     * Stores the arrays as given, without copying or checking. Callers must supply arrays of equal
     * length, with values sorted ascending and distinct, because merge and filterCountAbove rely
     * on that order.
     */
    IntHistogram(@NonNull int[] values, @NonNull int[] counts) {
        this.counts = counts;
        this.values = values;
    }

    /**
     * Merges two sorted histograms in two passes: the first only counts the output size, and the
     * second fills the arrays. A value present in both becomes one entry with the two counts
     * summed. For example, values {1,3} with counts {2,1} merged with values {3,5} with counts
     * {4,1} gives values {1,3,5} with counts {2,5,1}.
     */
    @NonNull
    public static IntHistogram merge(@NonNull IntHistogram histogram1, @NonNull IntHistogram histogram2) {
        int size = 0;
        int current_1 = 0;
        int current_2 = 0;
        while (current_1 < histogram1.values.length && current_2 < histogram2.values.length) {
            size++;
            int sign1 = histogram1.values[current_1];
            int sign2 = histogram2.values[current_2];
            // When the two values are equal, both conditions hold, so both cursors advance and the
            // shared value takes a single slot.
            if (sign1 <= sign2)
                current_1++;
            if (sign2 <= sign1)
                current_2++;
        }
        // Whatever remains of either array after the other runs out is copied unchanged, one slot
        // per leftover entry.
        size += (histogram1.values.length - current_1 + histogram2.values.length - current_2);
        int[] values = new int[size];
        int[] counts = new int[size];
        current_1 = 0;
        current_2 = 0;
        int current_3 = 0;
        while(current_1 < histogram1.values.length || current_2 < histogram2.values.length) {
            if (current_2 >= histogram2.values.length) {
                values[current_3] = histogram1.values[current_1];
                counts[current_3] = histogram1.counts[current_1++];
            }
            else if (current_1 >= histogram1.values.length) {
                values[current_3] = histogram2.values[current_2];
                counts[current_3] = histogram2.counts[current_2++];
            }
            else {
                int sign1 = histogram1.values[current_1];
                int sign2 = histogram2.values[current_2];
                // Reset so that the second branch's += adds onto zero when only histogram2 holds
                // this value.
                counts[current_3] = 0;

                if (sign1 <= sign2) {
                    values[current_3] = histogram1.values[current_1];
                    counts[current_3] = histogram1.counts[current_1++];
                }
                // This is not an else: on equal values this branch also runs, rewriting the same
                // value and adding histogram2's count to histogram1's.
                if (sign2 <= sign1) {
                    values[current_3] = histogram2.values[current_2];
                    counts[current_3] += histogram2.counts[current_2++];
                }
            }
            current_3++;
        }
        return new IntHistogram(values, counts);
    }

    public int valueAt(int index) {
        return values[index];
    }

    /**
     * Returns the backing array itself, so any change a caller makes to it alters this histogram.
     */
    public int[] getValues() {
        return values;
    }

    public int size() {
        return values == null ? 0 : values.length;
    }

    public int countAt(int index) {
        return counts[index];
    }

    /**
     * Keeps only entries whose count is strictly greater than minCount, preserving their order.
     * The first pass counts the survivors and the second copies them.
     */
    public IntHistogram filterCountAbove(int minCount) {
        int newSize = 0;
        for (int count : counts)
            if (count > minCount)
                newSize++;

        int[] values = new int[newSize];
        int[] counts = new int[newSize];

        newSize = 0;
        for (int i = 0 ; i < this.counts.length ; i++) {
            if (this.counts[i] > minCount) {
                values[newSize] = this.values[i];
                counts[newSize++] = this.counts[i];
            }
        }
        return new IntHistogram(values, counts);
    }

    public IntHistogram(int[] integerArray) {
        int[] data = new int[integerArray.length];

        for (int i = 0; i < integerArray.length; i++) {
            // Keeps the low 24 bits, so every value falls in 0..16777215, and inputs that differ
            // only in the top byte share a bucket: 0x01000005 and 5 both become 5.
            data[i] = integerArray[i] & 0xFFFFFF;
        }

        // The masked copy is sorted, not the input, so the caller's array is left as it was.
        Arrays.sort(data);

        // First pass: count distinct values
        int count = 0, prev = -1;
        for (int sign : data) {
            if (sign != prev) {
                count++;
                prev = sign;
            }
        }
        values = new int[count];
        counts = new int[count];

        // Second pass
        prev = -1;
        int current = -1;
        for (int sign : data) {
            if (sign != prev) {
                current++;
                values[current] = sign;
                counts[current] = 1;
                prev = sign;
            }
            else {
                // Sorting puts equal values next to each other, so each repeat extends the current
                // run.
                counts[current]++;
            }
        }
    }
}
