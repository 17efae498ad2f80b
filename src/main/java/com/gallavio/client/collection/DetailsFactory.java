/*
 * Builds the labelled detail rows shown for a collection item, picking a details class by the
 * item's media type. Each getDetails call fills a fresh list and adds a row only when its value is
 * present: a positive size or date, or a non-null string. The subclasses reuse BaseDetails' row
 * helpers and its title. They add rows only when the item implements the matching interface, and
 * otherwise return an empty list.
 */
package com.gallavio.client.collection;

import app.localization.MessageResolver;
import com.gallavio.util.ItemDescriptions;
import com.gallavio.util.StringUtil;
import com.gallavio.client.collection.ItemDetails.DetailEntry;

import java.util.ArrayList;
import java.util.List;

public class DetailsFactory {

    /**
     * Returns a new details object on each call; strings supplies every label and formats the
     * values.
     */
    public static ItemDetails create(CollectionItem item, MessageResolver strings) {
        final String mediaType = item.getMediaType();

        // "picture", "file" and "video" each get their own class, and any other string falls to
        // BaseDetails. A null media type makes this string switch throw NullPointerException.
        switch (mediaType) {
            case "picture":
                return new PictureDetails(strings, item);
            case "file":
                return new FileDetails(strings, item);
            case "video":
                return new VideoDetails(strings, item);
            default:
                return new BaseDetails(strings, item);
        }
    }

    /**
     * Fallback details: a single file-size row when the size is positive, with the item name as
     * the title.
     */
    private static class BaseDetails implements ItemDetails {
        protected final MessageResolver strings;
        protected final CollectionItem item;

        public BaseDetails(MessageResolver strings, CollectionItem item) {
            this.strings = strings;
            this.item = item;
        }

        @Override
        public List<DetailEntry> getDetails() {
            final List<DetailEntry> result = new ArrayList<DetailEntry>();
            addFileSize(item, result);
            return result;
        }

        /**
         * Adds no row unless the creation date is positive; zero and negative values are left out.
         */
        protected void addDateTaken(CollectionItem item, List<DetailEntry> details) {
            long time = item.getCreationDate();
            if (time > 0) {
                String dateStr = strings.formatNumber(time);
                details.add(new DetailEntry(strings.getString("open_picture_date_taken"), dateStr));
            }
        }

        /**
         * A size of 0 or below adds no row; otherwise the formatted size is paired with the
         * file-size label.
         */
        protected void addFileSize(CollectionItem item, List<DetailEntry> details) {
            long fileSize = item.getSize();
            if (fileSize > 0) {
                String fileSizeStr = ItemDescriptions.formatSize(fileSize, strings);
                details.add(new DetailEntry(strings.getString("open_item_file_size"), fileSizeStr));
            }
        }

        /**
         * Same positive-only rule as the other date rows, applied to the modification date.
         */
        protected void addDateModified(CollectionItem item, List<DetailEntry> details) {
            long time = item.getModificationDate();
            if (time > 0) {
                String dateStr = strings.formatNumber(time);
                details.add(new DetailEntry(strings.getString("open_item_date_modified"), dateStr));
            }
        }

        @Override
        public String getTitle() {
            return item.getName();
        }
    }

    /**
     * Picture rows come in this order: actual size, file size, date taken, device model.
     */
    private static class PictureDetails extends BaseDetails {

        public PictureDetails(MessageResolver strings, CollectionItem item) {
            super(strings, item);
        }

        @Override
        public List<DetailEntry> getDetails() {
            final List<DetailEntry> result = new ArrayList<DetailEntry>();

            // An item whose media type is "picture" but which does not implement PictureMetadata2
            // gets no rows at all.
            if (item instanceof PictureMetadata2) {
                final PictureMetadata2 pic = (PictureMetadata2) item;
                addActualSize(pic, result);
                addFileSize(pic, result);
                addDateTaken(pic, result);
                addDeviceModel(pic, result);
            }
            return result;
        }

        protected void addDeviceModel(PictureMetadata2 picture, List<DetailEntry> details) {
            String model = picture.getDeviceModel();
            if (model != null) {
                details.add(new DetailEntry(strings.getString("open_picture_device"), model));
            }
        }

        /**
         * Needs both values. For example, width "4000" and height "3000" replace every ${W} and
         * ${H} in the localized template.
         */
        protected void addActualSize(PictureMetadata2 picture, List<DetailEntry> details) {
            String w = picture.getWidth();
            String h = picture.getHeight();

            if (w != null && h != null) {
                String sizeStr = strings.getString("open_picture_actual_size_value");
                sizeStr = StringUtil.replaceAllOccurrences(sizeStr, "${W}", w);
                sizeStr = StringUtil.replaceAllOccurrences(sizeStr, "${H}", h);
                details.add(new DetailEntry(strings.getString("open_picture_actual_size"), sizeStr));
            }
        }
    }

    /**
     * File rows are size, then modification date, and only for items implementing GenericItem.
     */
    private static class FileDetails extends BaseDetails {

        public FileDetails(MessageResolver strings, CollectionItem item) {
            super(strings, item);
        }

        @Override
        public List<DetailEntry> getDetails() {
            final List<DetailEntry> result = new ArrayList<DetailEntry>();
            if (item instanceof GenericItem) {
                final GenericItem pic = (GenericItem) item;
                addFileSize(pic, result);
                addDateModified(pic, result);
            }
            return result;
        }
    }

    /**
     * Video rows are size, then the creation date under the date-taken label, and only for
     * VideoItem instances.
     */
    private static class VideoDetails extends BaseDetails {

        public VideoDetails(MessageResolver strings, CollectionItem item) {
            super(strings, item);
        }

        @Override
        public List<DetailEntry> getDetails() {
            final List<DetailEntry> result = new ArrayList<DetailEntry>();

            if (item instanceof VideoItem) {
                final VideoItem pic = (VideoItem) item;
                addFileSize(pic, result);
                addDateTaken(pic, result);
            }
            return result;
        }

    }
}
