/*
 * Reads columns from a storage Record and turns them into label/value MetadataQuery.QueryRow
 * entries for file, picture and video detail lists. It also offers boolean flag readers. Each add
 * method appends at most one row and catches and logs its own exceptions, so one bad column never
 * stops the rows after it. The order of the add calls in each build method sets the order of the
 * rows. Labels and formatted values come from the MessageResolver.
 */
package com.gallavio.util;

import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Record;

import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataQuery;

import java.util.ArrayList;
import java.util.List;

public class TupleUtils {

   /**
    * Returns true only when the dirty_content column holds exactly 1. A null record, or an
    * IllegalStateException or IllegalArgumentException from reading the column, yields false.
    * Other exceptions reach the caller.
    */
   public static boolean isDirtyContent(Record maintuple) {
        if (maintuple == null)
            return false;
        boolean ret = false;
        try {
            long dirty = maintuple.getLong(maintuple.getColumnIndex("dirty_content"));
            ret = (dirty == 1);
        } catch (IllegalStateException e) {
            // column not available: treated as not dirty
        } catch (IllegalArgumentException e) {
            // column not accessible: treated as not dirty
        }
        return ret;
    }

    //========================= attributes handling =========================
    public static boolean isDeleted(Record maintuple) {
        if (maintuple == null)
            return false;
        boolean ret = false;
        try {
            // Unlike the dirty checks, any nonzero value counts here. A stored 2 makes isDeleted
            // true, while the same value in the dirty column makes isDirty false.
            Long deleted = maintuple.getLong(maintuple.getColumnIndex("deleted"));
            ret = (deleted.longValue()!=0 ) ? true : false;
        } catch (IllegalStateException e) {
            // column not available: treated as not deleted
        } catch (IllegalArgumentException e) {
            // column not accessible: treated as not deleted
        }
        return ret;
    }

    public static boolean isDirty(Record maintuple) {
        if (maintuple == null)
            return false;
        boolean ret = false;
        try {
            // Only the exact value 1 means dirty. A null record or a failed column lookup also
            // yields false.
            long dirty = maintuple.getLong(maintuple.getColumnIndex("dirty"));
            ret = (dirty==1) ? true : false;
        } catch (IllegalStateException e) {
            // column not available: treated as not dirty
        } catch (IllegalArgumentException e) {
            // column not accessible: treated as not dirty
        }
        return ret;
    }

    /**
     * These fixed texts are passed as lambdas to AppLogger.errorWithCause in the catch blocks
     * below.
     */
    private static String copyrightedErrorMessage() {
        return "Failed to add copyrighted info";
    }

    private static String dateTakenErrorMessage() {
        return "Failed to add date taken info";
    }

    private static String deviceErrorMessage() {
        return "Failed to add device info";
    }

    private static String durationErrorMessage() {
        return "Failed to add duration info";
    }

    private static String filenameErrorMessage() {
        return "Failed to add filename info";
    }

    private static String fileSizeErrorMessage() {
        return "Failed to add file size info";
    }

    private static String lastModifiedErrorMessage() {
        return "Failed to add last modified info";
    }

    private static String originErrorMessage() {
        return "Failed add origin info";
    }

    private static String geolocationErrorMessage() {
        return "Failed to add geolocation info";
    }

    private static String resolutionErrorMessage() {
        return "Failed to add resolution info";
    }

    private static void addCopyrightedInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            // The row is added only when MediaMetadataUtils.isUploadStatusSix accepts the record.
            // Both its label and its value come from the resolver.
            if (MediaMetadataUtils.isUploadStatusSix(rec)) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("upload_content_status",
                        resolver.getString("open_item_copyrighted_label"),
                        resolver.getString("open_item_copyrighted_value")
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> copyrightedErrorMessage(), ex);
        }
    }

    public static void addDateTakenInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            int createdColumn = rec.getColumnIndex("creation_date");
            Long creationDate = rec.getLongOrNull(createdColumn);
            // A null, zero or negative creation date adds no row. The raw long is handed to
            // resolver.formatNumber for display.
            if (creationDate != null && creationDate > 0) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("creation_date",
                        resolver.getString("open_picture_date_taken"),
                        resolver.formatNumber(creationDate.longValue())
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> dateTakenErrorMessage(), ex);
        }
    }

    public static void addDeviceInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            int deviceModelIdx = rec.getColumnIndex("exif_device_model");
            String deviceModel = rec.getString(deviceModelIdx);
            int deviceMakerIdx = rec.getColumnIndex("exif_device_maker");
            String deviceMaker = rec.getString(deviceMakerIdx);

            // Joins maker and model as "maker model". With only a maker, the trailing space is
            // removed by the trim below. With both null, the string is empty and no row is added.
            StringBuilder sb = new StringBuilder();
            if (deviceMaker != null) {
                sb.append(deviceMaker);
                sb.append(" ");
            }
            if (deviceModel != null) {
                sb.append(deviceModel);
            }
            deviceModel = sb.toString();
            deviceModel = deviceModel.trim();

            if (StringUtil.isNotBlank(deviceModel)) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("exif_device_model",
                        resolver.getString("open_picture_device"),
                        deviceModel
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> deviceErrorMessage(), ex);
        }
    }

    public static void addDurationInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            int idx = rec.getColumnIndex("duration");
            Long duration = rec.getLongOrNull(idx);

            // Any non-null duration is shown, including 0. Size and date taken, by contrast,
            // require a positive value.
            if (duration != null) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("duration",
                        resolver.getString("open_video_duration"),
                        StringUtil.formatDuration(duration.longValue())
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> durationErrorMessage(), ex);
        }
    }

    public static void addFilenameInfo(Record rec, List<MetadataQuery.QueryRow> list) {
        try {
            int idx = rec.getColumnIndex("name");
            String filename = rec.getString(idx);
            if (filename != null) {
                // The filename row carries a null label, unlike every other row built here.
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("name", null, filename);
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> filenameErrorMessage(), ex);
        }
    }

    public static void addFileSizeInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            int idx = rec.getColumnIndex("size");
            Long size = rec.getLongOrNull(idx);
            // A null, zero or negative size adds no row.
            if (size != null && size.compareTo(0L) > 0) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("size",
                        resolver.getString("open_item_file_size"),
                        ItemDescriptions.formatSize(size, resolver)
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> fileSizeErrorMessage(), ex);
        }
    }

    public static void addModificationDateInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            // Any non-null modification date is shown, including 0, because no positive check is
            // made. A failure inside getModificationDate is caught below.
            Long lastModified = getModificationDate(rec);
            if (lastModified != null) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("modification_date",
                        resolver.getString("open_item_date_modified"),
                        resolver.formatNumber(lastModified.longValue())
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> lastModifiedErrorMessage(), ex);
        }
    }

    public static void addOriginInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            int originIdx = rec.getColumnIndex("origin");
            String origin = rec.getString(originIdx);
            if (origin != null) {
                // The displayed value comes from getStringOrDefault, with the raw origin string
                // passed as the default.
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("origin",
                        resolver.getString("open_item_file_source"),
                        resolver.getStringOrDefault("service_display_name", origin)
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> originErrorMessage(), ex);
        }
    }

    public static void addGeolocationInfo(List<MetadataQuery.QueryRow> list, MessageResolver resolver, String geoloc) {
        try {
            // The geolocation text is supplied by the caller, not read from the record. A blank or
            // null string adds no row. The row key is the GEOLOCALIZED label.
            if (StringUtil.isNotBlank(geoloc)) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow(
                        Labels.Origin.GEOLOCALIZED.toString(),
                        resolver.getString("open_picture_place_taken"),
                        geoloc
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> geolocationErrorMessage(), ex);
        }
    }

    public static void addResolutionInfo(Record rec, List<MetadataQuery.QueryRow> list, MessageResolver resolver) {
        try {
            int width_idx = rec.getColumnIndex("exif_width");
            Long width = rec.getLongOrNull(width_idx);
            int height_idx = rec.getColumnIndex("exif_height");
            Long height = rec.getLongOrNull(height_idx);
            String size = null;
            // A row is built only when both dimensions are present and positive. For width 4000
            // and height 3000, the ${W} and ${H} placeholders in the resolved template become 4000
            // and 3000. The row key is exif_width even though it shows both dimensions.
            if (width != null && height != null) {
                if (height > 0 && width > 0) {
                    size = resolver.getString("open_picture_actual_size_value");
                    size = StringUtil.replaceAllOccurrences(size, "${W}", width.toString());
                    size = StringUtil.replaceAllOccurrences(size, "${H}", height.toString());
                }
            }

            if (size != null) {
                MetadataQuery.QueryRow tuple = new MetadataQuery.QueryRow("exif_width",
                        resolver.getString("open_picture_actual_size"),
                        size
                );
                list.add(tuple);
            }
        } catch (Exception ex) {
            AppLogger.errorWithCause("TupleUtils", () -> resolutionErrorMessage(), ex);
        }
    }

    public static List<MetadataQuery.QueryRow> buildFileTuples(Record rec, MessageResolver resolver) {
        if (rec == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }

        List<MetadataQuery.QueryRow> list = new ArrayList<>(5);

        addFilenameInfo(rec, list);
        addFileSizeInfo(rec, list, resolver);
        addModificationDateInfo(rec, list, resolver);
        addCopyrightedInfo(rec, list, resolver);

        return list;
    }

    /**
     * No exception handling here, so a missing column or read failure reaches the caller.
     */
    public static Long getModificationDate(Record rec) {
        return rec.getLongOrNull(rec.getColumnIndex("modification_date"));
    }

    public static List<MetadataQuery.QueryRow> buildPictureTuples(Record rec, MessageResolver resolver, String geoloc) {
        if (rec == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }

        List<MetadataQuery.QueryRow> list = new ArrayList<>(7);

        addFilenameInfo(rec, list);
        addResolutionInfo(rec, list, resolver);
        addFileSizeInfo(rec, list, resolver);
        addDateTakenInfo(rec, list, resolver);

        addGeolocationInfo(list, resolver, geoloc);
        addDeviceInfo(rec, list, resolver);
        addCopyrightedInfo(rec, list, resolver);

        return list;
    }

    public static List<MetadataQuery.QueryRow> buildVideoTuples(Record rec, MessageResolver resolver) {
        if (rec == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }

        List<MetadataQuery.QueryRow> list = new ArrayList<>(6);

        addFilenameInfo(rec, list);
        addDurationInfo(rec, list, resolver);
        addFileSizeInfo(rec, list, resolver);
        addDateTakenInfo(rec, list, resolver);

        addCopyrightedInfo(rec, list, resolver);

        return list;
    }
}
