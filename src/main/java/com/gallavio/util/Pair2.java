/*
 * Immutable pair of two values, with equality over both elements.
 */
package com.gallavio.util;

import java.util.Objects;

public class Pair2<L, R> {
    private final L left;
    private final R right;

    public Pair2(L left, R right){
        this.left = left;
        this.right = right;
    }

    public L getLeft(){ return left; }
    public R getRight(){ return right; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair2)) {
            return false;
        }
        // The cast is unchecked, so pairs with different type arguments are compared element by
        // element; a null element matches only null.
        Pair2<L, R> either = (Pair2<L, R>) o;
        return Objects.equals(left, either.getLeft()) && Objects.equals(right, either.getRight());
    }

    @Override
    public int hashCode() {
        int hashLeft = 0;
        int hashRight = 0;
        if (null != left) {
            hashLeft = left.hashCode();
        }
        if (null != right) {
            hashRight = right.hashCode();
        }
        // XOR of the element hashes, with 0 for null; (a, b) and (b, a) hash alike, and any pair
        // of two equal elements gives 0.
        return hashLeft ^ hashRight;
    }

}
