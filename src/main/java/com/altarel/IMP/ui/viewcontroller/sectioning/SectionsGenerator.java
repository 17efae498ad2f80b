package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.PropertySet;

import java.util.List;

import app.media4.SortOption;

/**
 * Generates a list of sections from a sorted list of entities.
 */
public abstract class SectionsGenerator {
    /**
     * Predefined types for section generation.
     */
    public enum Type {
        /**
         * File size.
         */
        FILE_SIZE,
        /**
         * Genre.
         */
        GENRE,
        /**
         * Title.
         */
        TITLE,
        /**
         * Location name.
         */
        LOCATION,
        /**
         * Date based on {@link MediaEntity#PROPERTY_RELEASE_DATE}.
         */
        CREATED_DATE_LOCATION,
        /**
         * Date based on {@link MediaEntity#PROPERTY_LIBRARY_INSERTION_DATE}.
         */
        ADDED_DATE_LOCATION,
        /**
         * Date based on {@link MediaEntity#PROPERTY_LAST_MODIFICATION_DATE}.
         */
        MOD_DATE_LOCATION
    }

    /**
     * Generates sections with the specified type of section generator.
     *
     * @param type the section generator type.
     * @param entities the list of entities.
     * @param context the context.
     *
     * @return a list of the generated {@link Section} objects.
     */
    @NonNull
    public static List<Section> generateSections(@NonNull Type type, @NonNull List<MediaEntity> entities, @NonNull Context context) {
        // A fresh generator per call. Generators mutate their Calendar and format fields, so an
        // instance is never shared between calls.
        SectionsGenerator generator;

        switch (type) {
            case FILE_SIZE:
                generator = new FileSizeSectionsGenerator(context);
            break;
            case GENRE:
                generator = new GenreSectionsGenerator();
                break;
            case TITLE:
                generator = new TitleSectionsGenerator(context);
                break;
            case LOCATION:
                generator = new LocationSectionsGenerator(context);
                break;
            case CREATED_DATE_LOCATION:
                generator = new DatePropertySectionsGenerator(MediaEntity.PROPERTY_RELEASE_DATE);
                break;
            case ADDED_DATE_LOCATION:
                generator = new DatePropertySectionsGenerator(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            case MOD_DATE_LOCATION:
                generator = new DatePropertySectionsGenerator(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
                break;
            default:
                // Reached only if a Type is added without a case here.
                throw new AssertionError();
        }

        return generator.buildSections(entities);
    }

    /**
     * Generates a list of sections for a specified {@link SortOption}.
     *
     * @param order the sort order.
     * @param entities the list of entities.
     * @param context the context.
     *
     * @return a list of the generated {@link Section} objects, or null if the sort order has no section type.
     */
    public static List<Section> generateSectionsForSort(@NonNull SortOption order, @NonNull List<MediaEntity> entities, @NonNull Context context) {

        // Callers must handle null, which is returned when the sort key has no section type.
        Type type = typeForSortOrder(order);

        return type != null ? generateSections(type, entities, context) : null;
    }

    /**
     * Returns the {@link Type} matching the specified {@link SortOption}.
     *
     * @param order the {@code SortOption}.
     * @return the {@link Type} matching the specified {@code SortOption}, or null if there is none.
     */
    public static Type typeForSortOrder(@NonNull SortOption order) {
        // Keys without a case, such as 2, have no section type and yield null.
        switch (order.getSortKey()) {
            case 0:
                return Type.CREATED_DATE_LOCATION;
            case 1:
                return Type.ADDED_DATE_LOCATION;
            case 3:
                return Type.TITLE;
            case 4:
                return Type.LOCATION;
            case 5:
                return Type.FILE_SIZE;
            case 6:
                return Type.MOD_DATE_LOCATION;
            case 7:
                return Type.GENRE;
        }

        return null;
    }

    @NonNull
    abstract List<Section> buildSections(@NonNull List<MediaEntity> entities);

    /**
     * The properties the matching generator reads, so entities can be loaded with them first. A
     * capacity of 4 covers the largest case, which adds three.
     */
    public static PropertySet propertySetFor(@NonNull Type type) {
        PropertySet result = new PropertySet(4);

        switch (type) {
            case FILE_SIZE:
                result.add(MediaItem.fileSize);
                break;
            case GENRE:
                // GENRE reads getArtistId(), so this is the property it needs.
                result.add(MediaItem.artistId);
                break;
            case TITLE:
                result.add(MediaEntity.PROPERTY_TITLE);
                break;
            case LOCATION:
                result.add(MediaEntity.PROPERTY_LOCATION_NAME);
                result.add(MediaEntity.PROPERTY_RELEASE_DATE);
                result.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            // Date generators split on day and on location name, so both properties are loaded.
            case CREATED_DATE_LOCATION:
                result.add(MediaEntity.PROPERTY_LOCATION_NAME);
                result.add(MediaEntity.PROPERTY_RELEASE_DATE);
                break;
            case ADDED_DATE_LOCATION:
                result.add(MediaEntity.PROPERTY_LOCATION_NAME);
                result.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
                break;
            case MOD_DATE_LOCATION:
                result.add(MediaEntity.PROPERTY_LOCATION_NAME);
                result.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
                break;
            default:
                new AssertionError();
                break;
        }

        return result;
    }

    @NonNull
    public static PropertySet propertySetForSort(SortOption sortOption) {

        Type type;

        // A null option, or one with no section type, gives an empty set rather than null.
        return ((sortOption != null) && ((type = typeForSortOrder(sortOption)) != null)) ?
                propertySetFor(type) : new PropertySet(0);
    }

    /**
     * Drops the last section only if there are at least two sections and its count is 0. A lone
     * empty section is kept.
     */
    void removeEmptyTrailingSection(@NonNull List<Section> sections) {
        if (sections.size() > 1) {
            int size = sections.size();
            Section section = sections.get(size - 1);
            if (section.getCount() == 0) {
                sections.remove(size - 1);
            }
        }
    }
}
