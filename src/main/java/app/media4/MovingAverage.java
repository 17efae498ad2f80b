/*
 * Average over a fixed window of the most recent float values, kept in a ring buffer with a
 * running sum. The first add after construction or reset fills the whole window with that value,
 * so the average starts at that value instead of being pulled toward zero.
 */
package app.media4;

public class MovingAverage
{
    public MovingAverage(int count)
    {
        values = new float[count];
        reset();
    }

    private int nextIndex(int k) {
        int nextK = k + 1;
        return (nextK < values.length) ? nextK : 0;
    }

    private void fill(float value) {
        for (int i = 0; i < values.length; ++i) {
            values[i] = value;
        }
        sum = values.length * value;
        average = value;
    }

    public boolean isFull() {
        return (count >= values.length);
    }

    public float getAverage() {
        return average;
    }

    /**
     * With a window of 4: adding 8 fills the window to a sum of 32, then replaces slot 0 (32 − 8 +
     * 8), giving an average of 8. Adding 4 next gives 32 − 8 + 4 = 28, an average of 7.
     */
    public void add(float value) {
        if (count == 0) {
            fill(value);
        }

        ++count;
        sum -= values[head];
        sum += value;
        average = sum / values.length;

        values[head] = value;
        head = nextIndex(head);
    }

    public void reset() {
        count = 0;
        head = 0;
        average = 0f;
        sum = 0f;
    }

    private float[] values;
    private float sum;
    private float average;
    private int head;
    private int count;
}
