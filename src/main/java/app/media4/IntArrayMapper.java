package app.media4;

/**
 * Maps an array of int ids to ids in another reference space.
 */
public interface IntArrayMapper
{
    /**
     * Maps the given ids.
     * @param length The number of ids to map.
     * @param src The ids to map.
     * @return the mapped ids.
     */
    public int[] map(int length, int[] src);
}
