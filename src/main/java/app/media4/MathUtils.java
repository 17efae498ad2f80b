/*
 * Small numeric helpers: the largest and smallest of int varargs, and a float lower bound.
 */
package app.media4;

public class MathUtils {

    public static int max(int... array) {
        // Seeded from array[0], so calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        int temp = array[0];
        for (int i : array) {
            if (i > temp) {
                temp = i;
            }
        }
        return temp;
    }

    public static int min(int... array) {
        int temp = array[0];
        for (int i : array) {
            if (i < temp) {
                temp = i;
            }
        }
        return temp;
    }

    public static float atLeast(float value, float minimum) {
        return Math.max(value, minimum);
    }
}
