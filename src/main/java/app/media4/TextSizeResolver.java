/*
 * Maps a distance to a text size: below 7000 gives 28, below 40000 gives 17, otherwise 13.
 */
package app.media4;

public final class TextSizeResolver {
    public int textSizeFor(long distTraveled) {
        if (distTraveled < 7 * 1000) {
            return 28;
        } else if (distTraveled < 40 * 1000) {
            return 17;
        } else {
            return 13;
        }
    }
}
