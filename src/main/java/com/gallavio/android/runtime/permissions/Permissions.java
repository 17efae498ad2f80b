/*
 * Maps each permission group to the Android permission strings it needs on the running SDK level,
 * builds that map once when the class loads, and uses it to check, request and report permissions.
 * The checker flattens groups into strings and tests each string with the platform grant check.
 * The requester first drops groups the checker finds granted, then asks the activity for the
 * strings of the remaining groups under a request code. The status report keeps only groups whose
 * strings all appear in the app's declared permissions and pairs each with its current grant
 * result.
 */
package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import access.PermissionStatus;

import permission.PermissionDialogHelper;

import com.gallavio.util.StringUtil;
import com.gallavio.util.Pair2;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permissions {

    /**
     * Filled once at class load and only read afterwards; the arrays depend on
     * Build.VERSION.SDK_INT, so one group can resolve to different strings on different devices.
     */
    private static final Map<PermissionGroup, String[]> permissionsByGroup;

    public enum PermissionGroup {
        PICTURES_AND_VIDEOS,
        MUSIC,
        CONTACTS,
        SMS,
        CALL_LOG,
        CAMERA,
        NOTIFICATIONS
    }

    static {
        permissionsByGroup = new HashMap<>();
        permissionsByGroup.put(
                PermissionGroup.CONTACTS,
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                });
        permissionsByGroup.put(
                PermissionGroup.SMS,
                new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                });
        // Media strings split by SDK level: 34 and up adds the user-selected visual permission,
        // exactly 33 uses the image and video permissions, 29 to 32 use external storage plus
        // media location, and older levels use external storage only. On SDK 33, for example, the
        // group resolves to three strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionsByGroup.put(
                    PermissionGroup.PICTURES_AND_VIDEOS,
                    new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                            Manifest.permission.ACCESS_MEDIA_LOCATION});
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            permissionsByGroup.put(
                    PermissionGroup.PICTURES_AND_VIDEOS,
                    new String[]{
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.ACCESS_MEDIA_LOCATION});
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionsByGroup.put(
                    PermissionGroup.PICTURES_AND_VIDEOS,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_MEDIA_LOCATION});
        } else {
            permissionsByGroup.put(
                    PermissionGroup.PICTURES_AND_VIDEOS,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    });
        }
        // Below 33, MUSIC shares the external storage strings with PICTURES_AND_VIDEOS, so
        // requesting both groups together lists those strings twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsByGroup.put(
                    PermissionGroup.MUSIC,
                    new String[]{Manifest.permission.READ_MEDIA_AUDIO});
        } else {
            permissionsByGroup.put(
                    PermissionGroup.MUSIC,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    });
        }
        permissionsByGroup.put(
                PermissionGroup.CALL_LOG,
                new String[]{
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_CALL_LOG
                });
        permissionsByGroup.put(
                PermissionGroup.CAMERA,
                new String[]{Manifest.permission.CAMERA});
        // Below 33 this group maps to an empty array, so isGranted reports it as granted and
        // isGroupGranted reports it as not declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsByGroup.put(
                    PermissionGroup.NOTIFICATIONS,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            permissionsByGroup.put(
                    PermissionGroup.NOTIFICATIONS,
                    new String[]{});
        }
    }

    /**
     * Returns the live map as a raw type, so callers must cast its values back to String arrays.
     */
    static Map getPermissionsByGroup() {
        return permissionsByGroup;
    }

    public static String[] getPermissions(PermissionGroup[] groups) {
        return toPermissionArray(groups);
    }

    /**
     * Concatenates each group's strings in the given order and keeps duplicates; a group missing
     * from the map adds nothing, and no groups give an empty array.
     */
    private static String[] toPermissionArray(PermissionGroup... groups) {
        List<String> permissions = new ArrayList<>();
        for (PermissionGroup group : groups) {
            if (permissionsByGroup.containsKey(group)) {
                permissions.addAll(Arrays.asList(permissionsByGroup.get(group)));
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    public static class PermissionChecker implements PermissionStatus {

        private final Context context;

        private PermissionChecker(Context context) {
            this.context = context;
        }

        public static PermissionChecker create(Context context) {
            return new PermissionChecker(context);
        }

        /**
         * True only when the platform reports PERMISSION_GRANTED for this string on the checker's
         * context.
         */
        private boolean hasPermission(String permission) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * On SDK 34 and up only images and video are required, so access is reported even if the
         * user-selected or media location permission is denied; older levels require every string
         * in the group.
         */
        @Override
        public boolean hasPicturesAndVideosAccess() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return hasPermission(Manifest.permission.READ_MEDIA_IMAGES) &&
                        hasPermission(Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                return isGranted(PermissionGroup.PICTURES_AND_VIDEOS);
            }
        }

        @Override
        public boolean hasContactsAccess() {
            return isGranted(PermissionGroup.CONTACTS);
        }

        public boolean hasCallLogAccess() {
            return isGranted(PermissionGroup.CALL_LOG);
        }

        public boolean hasCameraAccess() {
            return isGranted(PermissionGroup.CAMERA);
        }

        /**
         * Stops at the first denied string. With no groups, or only groups mapped to empty arrays,
         * the loop never runs and the result is true. For example, CAMERA plus CONTACTS checks
         * three strings in turn.
         */
        public boolean isGranted(PermissionGroup... groups) {
            for (String permission : Permissions.getPermissions(groups)) {
                if (!hasPermission(permission)) {
                    return false;
                }
            }
            return true;
        }

        public boolean hasNotificationsAccess() {
            return isGranted(PermissionGroup.NOTIFICATIONS);
        }

        /**
         * The user-selected permission exists only from SDK 34, so older levels always get false.
         */
        public boolean hasVisualUserSelectedAccess() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return hasPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            } else {
                return false;
            }
        }

        public boolean hasSmsAccess() {
            return isGranted(PermissionGroup.SMS);
        }
    }

    /**
     * Bound to one activity, which both receives the platform request and supplies the context for
     * grant checks.
     */
    public static class PermissionRequester {
        private final Activity activity;

        private PermissionRequester(Activity activity) {
            this.activity = activity;
        }

        /**
         * Judges each group on its own and keeps groups in the given order, so a group stays in
         * the list when any one of its strings is denied.
         */
        private PermissionGroup[] filterDenied(PermissionGroup... groups) {
            List<PermissionGroup> toBeRequested = new ArrayList<>();
            PermissionChecker checker = PermissionChecker.create(activity);
            for (PermissionGroup group : groups) {
                if (!checker.isGranted(group)) {
                    toBeRequested.add(group);
                }
            }
            return toBeRequested.toArray(new PermissionGroup[toBeRequested.size()]);
        }

        public static PermissionRequester create(Activity activity) {
            return new PermissionRequester(activity);
        }

        private boolean isGranted(PermissionGroup... groups) {
            return PermissionChecker.create(activity).isGranted(groups);
        }

        private String buildLogMessage(ArrayList<String> permissionRequest) {
            return String.format("Request permissions for (%s) from activity %s",
                    StringUtil.join(permissionRequest, ", "),
                    activity.getLocalClassName());
        }

        /**
         * Returns true only when a platform request was issued; the outcome arrives later through
         * the activity's permission callback with this request code. Returns false when every
         * group is already granted or the remaining groups map to no strings.
         */
        public boolean requestPermissions(int requestCode, PermissionGroup... groups) {
            PermissionGroup[] toBeRequested = filterDenied(groups);
            if (toBeRequested.length == 0) {
                return false;
            }
            ArrayList<String> permissionRequest = new ArrayList<>();
            for (PermissionGroup group : toBeRequested) {
                // Adds every string of a kept group, including strings already granted, because
                // filtering works per group and not per string.
                if (Permissions.getPermissionsByGroup().containsKey(group)) {
                    permissionRequest.addAll((Arrays.asList((String[]) Permissions.getPermissionsByGroup().get(group))));
                }
            }
            if (permissionRequest.isEmpty()) {
                return false;
            }
            Logger.info("Permissions", () -> buildLogMessage(permissionRequest));

            ActivityCompat.requestPermissions(
                    activity,
                    permissionRequest.toArray(new String[permissionRequest.size()]),
                    requestCode
            );
            return true;
        }

        /**
         * Uses request code 0, while requestNotifications uses 1, so the activity's result handler
         * sees different codes for the two.
         */
        public boolean request(PermissionGroup... groups) {
            return requestPermissions(0,groups);
        }

        public boolean requestCallLog() {
            return request(PermissionGroup.CALL_LOG);
        }

        public boolean requestContacts() {
            return request(PermissionGroup.CONTACTS);
        }

        public boolean requestMusic() {
            return request(PermissionGroup.MUSIC);
        }

        public boolean requestNotifications() {
            return requestPermissions(1, PermissionGroup.NOTIFICATIONS);
        }

        public boolean requestPicturesAndVideos() {
            return request(PermissionGroup.PICTURES_AND_VIDEOS);
        }

        public boolean requestSms() {
            return request(PermissionGroup.SMS);
        }

        /**
         * Makes no platform request: if any group is denied, it shows the denied dialog and
         * returns true. The plural wording is chosen when more than one group was passed, even if
         * only one of them is denied.
         */
        public boolean requestWithDialog(PermissionGroup... groups) {
            if (!isGranted(groups)) {
                notifyDenied(groups.length > 1);
                return true;
            }
            return false;
        }

        public void notifyDenied(boolean multiplePermissions) {
            PermissionDialogHelper.create(activity).showDeniedDialog(multiplePermissions);
        }
    }

    /**
     * Reports whether the installed package declares every string of the group among its requested
     * permissions; the grant state is not consulted. An unmapped or empty group gives false.
     */
    private static boolean isGroupGranted(PermissionGroup group, Context context) {
        try {
            String[] groupedPermissions = permissionsByGroup.get(group);
            if (groupedPermissions == null || groupedPermissions.length == 0) {
                // No permission for this group
                return false;
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // When there is no package info or no declared list, the group is treated as declared.
            if (info == null || info.requestedPermissions == null) {
                return true;
            }
            List<String> foundPermissions = Arrays.asList(info.requestedPermissions);
            List<String> findPermissions = Arrays.asList(groupedPermissions);
            return foundPermissions.containsAll(findPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    private static boolean isGroupGrantedChecked(Context context, PermissionGroup group) {
        return isGroupGranted(group, context);
    }

    private static Pair2<PermissionGroup, Boolean> toGroupStatus(Context context, PermissionGroup group) {
        return new Pair2<>(group, PermissionChecker.create(context).isGranted(group));
    }

    /**
     * Runs synchronously through blockingGet. Groups whose strings are not all declared, such as
     * NOTIFICATIONS below SDK 33, are dropped, and each remaining group is paired with its runtime
     * grant result. The order follows the HashMap key set and is not fixed.
     */
    public static List<Pair2<PermissionGroup, Boolean>> getGroupStatuses(Context context) {
        return Observable.fromIterable(permissionsByGroup.keySet())
                .filter(g -> isGroupGrantedChecked(context, g))
                .map(g -> toGroupStatus(context, g))
                .toList()
                .blockingGet();
    }


}
