/*
 * Adds a platform RemoteUserInfo to the base key. The info is either built from package name, pid
 * and uid or taken as given, while equality and hashing stay on the base class's fields.
 */
package app.session;

import android.media.session.MediaSessionManager;

/**
 * A {@link UserInfoKey} that also holds the platform {@link MediaSessionManager.RemoteUserInfo}.
 */
final class RemoteUserInfoKey extends UserInfoKey {
    final MediaSessionManager.RemoteUserInfo userInfo;

    RemoteUserInfoKey(String packageName, int pid, int uid) {
        super(packageName, pid, uid);
        userInfo = new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    static String packageNameOf(MediaSessionManager.RemoteUserInfo info) {
        return info.getPackageName();
    }

    /**
     * Copies the three identity values out of the given info for the base key and keeps that same
     * instance.
     */
    RemoteUserInfoKey(MediaSessionManager.RemoteUserInfo userInfo) {
        super(userInfo.getPackageName(), userInfo.getPid(), userInfo.getUid());
        this.userInfo = userInfo;
    }

}
