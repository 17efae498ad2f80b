package app.session;

import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

/**
 * Identifies a remote user by package name, pid and uid.
 */
class UserInfoKey implements SessionKey {
    private String packageName;
    private int pid;
    private int uid;

    UserInfoKey(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserInfoKey)) {
            return false;
        }
        UserInfoKey other = (UserInfoKey) obj;
        // The pid is compared only when both sides have a non-negative pid. Otherwise the package
        // name and uid alone decide.
        if (pid >= 0 && other.pid >= 0) {
            return TextUtils.equals(packageName, other.packageName)
                    && pid == other.pid
                            && uid == other.uid;
        }
        // If pid is not available, use package name and uid only.
        return TextUtils.equals(packageName, other.packageName)
                && uid == other.uid;
    }

    @Override
    public int hashCode() {
        // The pid is left out of the hash because equals may ignore it, and equal keys must hash
        // alike.
        return ObjectsCompat.hash(packageName, uid);
    }
}
