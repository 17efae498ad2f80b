/*
 * Tracks whether a pooled object has been released, so its owner can fail fast with
 * throwIfReleased. Only code in the pool package can set the flag.
 */
package pool;

import androidx.annotation.NonNull;

/**
 * 功能描述：校验对象是否已被释放回内存池
 */
public abstract class StateVerifier {

    @NonNull
    public static StateVerifier create() {
        return new DefaultStateVerifier();
    }

    private StateVerifier() {
    }

    abstract void setReleased(boolean isReleased);
    public abstract void throwIfReleased();

    private static class DefaultStateVerifier extends StateVerifier {

        /**
         * Volatile, so a release on one thread is seen by checks on another.
         */
        private volatile boolean isReleased;

        @Override
        public void throwIfReleased() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void setReleased(boolean isReleased) {
            this.isReleased = isReleased;
        }
    }

}
