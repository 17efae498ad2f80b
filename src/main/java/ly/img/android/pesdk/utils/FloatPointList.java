package ly.img.android.pesdk.utils;

import android.graphics.Matrix;

import androidx.annotation.NonNull;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class FloatPointList {
  private static final float[] EMPTY = {};
  transient float[] data;
  private int usedLength;

  /**
   * The number of times this list has been <i>structurally modified</i>.
   */
  protected transient int modCount = 0;

  public FloatPointList(@NonNull float[] copy) {
    data = Arrays.copyOf(copy, copy.length);
    usedLength = copy.length;
  }

  public FloatPointList() {
    data = EMPTY;
  }

  /**
   * Ensures that `data` can hold at least the
   * number of elements specified by the minimum
   * capacity argument.
   *
   * @param minCapacity the desired minimum capacity
   */
  private void ensureCapacityFor(int minCapacity) {
    // The first growth allocates at least 1000 floats, which is 500 points.
    ensureExplicitCapacity(data == EMPTY
      ? Math.max(1000, minCapacity)  // Initial creation gets 1k floats
      : minCapacity);
  }

  private void ensureExplicitCapacity(int minCapacity) {
    modCount++;
    // overflow-conscious code
    if (minCapacity - data.length > 0) {
      grow(minCapacity);
    }
  }

  /**
   * The maximum size of array to allocate.
   */
  private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

  /**
   * Increases the capacity to ensure that it can hold at least the
   * number of elements specified by the minimum capacity argument.
   *
   * @param minCapacity the desired minimum capacity
   */
  private void grow(int minCapacity) {
    // overflow-conscious code
    int oldCapacity = data.length;
    // Grows by 1.5 times, e.g. from 1000 to 1500, or to minCapacity if that is larger.
    int newCapacity = oldCapacity + (oldCapacity >> 1);
    if (newCapacity - minCapacity < 0) {
      newCapacity = minCapacity;
    }
    if (newCapacity - MAX_ARRAY_SIZE > 0) {
      newCapacity = hugeCapacity(minCapacity);
    }
    data = Arrays.copyOf(data, newCapacity);
  }

  private static int hugeCapacity(int minCapacity) {
    // A negative value means the requested size overflowed int.
    if (minCapacity < 0) // overflow
    {
      throw new OutOfMemoryError();
    } else {
      return (minCapacity > MAX_ARRAY_SIZE)
        ? Integer.MAX_VALUE
        : MAX_ARRAY_SIZE;
    }
  }

  private String outOfBoundsMessage(int index) {
    return "Index: " + index + ", Size: " + usedLength;
  }

  public boolean addPoint(@NonNull float x, float y) {
    ensureCapacityFor(usedLength + 2);

    data[usedLength++] = x;
    data[usedLength++] = y;
    return true;
  }

  public boolean addPointFromArray(@NonNull float[] point) {
    ensureCapacityFor(usedLength + 2);

    data[usedLength++] = point[0];
    data[usedLength++] = point[1];
    return true;
  }

  public void clear() {
    modCount++;

    usedLength = 0;
  }

  public float[] toArray() {
    return Arrays.copyOf(data, usedLength);
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof FloatPointList)) {
      return false;
    }

    return Arrays.equals(toArray(), ((FloatPointList) o).toArray());
  }

  public float[] getPoint(int index) {
    return getPoint(index, new float[2]);
  }

  public float[] getPoint(int index, float[] pointOut) {
    if (index >= usedLength) {
      throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
    }
    // Converts a point index to a float offset. For example, point 3 reads floats 6 and 7.
    index = index << 1;

    pointOut[0] = data[index];
    pointOut[1] = data[index + 1];

    return pointOut;
  }

  public int hashCode() {
    return Arrays.hashCode(toArray());
  }

  public FloatPointList mapPoints(Matrix matrix) {
    // Transforms the stored points in place. The point count is the number of floats divided by 2.
    matrix.mapPoints(data, 0, data, 0, usedLength >> 1);
    return this;
  }

  public int size() {
    return usedLength >> 1;
  }

  public float[] getArray() {
    // This is the backing array, not a copy. It may be longer than getFloatCount().
    return data;
  }

  public int getFloatCount() {
    return usedLength;
  }
}
