/*
 * Holds the entities a media query returned as one flat list, optionally split into sections whose
 * getPosition and getCount mark a run of that list. Lookups by section and position go through
 * getEntity, which adds the section's start to the position. With no sections, the whole list acts
 * as section 0 and any other section number throws. totalCount is fixed in the constructor, and
 * findClosestIndex walks the sections to map a date to a section index.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.media4.Point2;

public final class MediaContentQueryResult {
    // Private members.
    private List<MediaEntity> entities;
    private List<Section> sections;
    private int totalCount;

    // Constructors.

    public MediaContentQueryResult() {
        // Null lists give an empty, unsectioned result.
        this(null, null);
    }

    // Methods.

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Return the MediaEntity object at the specified position in this result.
     *
     * @param section specifies a section.
     * @param position specifies the position in section section of the entity to be returned.
     * @return the MediaEntity object at the specified position in section section.
     * @throws ArrayIndexOutOfBoundsException if the result has no sections and section is not 0.
     */
    public MediaEntity getEntity(int section, int position) {
        if (sections != null) {
            // Example: a section starting at 5 with position 2 reads entities.get(7).
            position += sections.get(section).getPosition();
        } else if (section != 0) {
            throw new ArrayIndexOutOfBoundsException(section);
        }

        return entities.get(position);
    }

    public MediaEntity findEntity(MediaEntity entity) {
        MediaEntity ret = null;
        String persistentID = entity.getGlobalPersistentID();
        String episodeID = entity.getPersistentID();

        for (MediaEntity resultEntity : entities) {
            // Identity is checked first, then equal global IDs; the plain persistent IDs are
            // compared only when both global IDs are null, so an entity with a global ID never
            // matches one without. The first match is returned, or null if there is none.
            if (resultEntity == entity) {
                ret = resultEntity;
                break;
            } else {
                String resultPersistentID = resultEntity.getGlobalPersistentID();

                if ((resultPersistentID != null) && resultPersistentID.equals(persistentID)) {
                    ret = resultEntity;
                    break;
                } else if ((resultPersistentID == null) && (persistentID == null)) {
                    String resultEpisodeID = resultEntity.getPersistentID();

                    if ((resultEpisodeID != null) && resultEpisodeID.equals(episodeID)) {
                        ret = resultEntity;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    public List<MediaEntity> getEntitiesInSection(int section) {
        List<MediaEntity> entities;

        if (sections != null) {
            int position = 0;
            // Builds a new list on each call, so callers may change it freely; an unsectioned
            // section 0 copies the whole list.
            int count = sections.get(section).getCount();

            entities = new ArrayList<MediaEntity>(count);

            for (; position < count; ++position) {
                entities.add(getEntity(section, position));
            }
        } else if (section == 0) {
            entities = new ArrayList<MediaEntity>(this.entities);
        } else {
            throw new ArrayIndexOutOfBoundsException(section);
        }

        return entities;
    }

    public Point2 findClosestIndex(Date targetDate) {
        if (targetDate == null) {
            return null;
        }

        int offset = 0;
        Date lastDate = null;
        int lastSection = 0;

        if (sections != null) {
            int sectionIndex = 0;
            int sectionCount = sections.size();

            offset = 0;

            for (; sectionIndex < sectionCount; ++sectionIndex) {
                int itemIndex = 0;
                int itemCount = sections.get(sectionIndex).getCount();

                for (; itemIndex < itemCount; ++itemIndex) {
                    MediaEntity entity = getEntity(sectionIndex, itemIndex);
                    Date date = entity.getReleaseDate();

                    // The first dated entity at or before targetDate decides, and it is compared
                    // with the previous entity's date. The current section wins when it lies
                    // closer; otherwise the previous entity's section wins. Example: with previous
                    // 100 and target 90, current 85 gives 5 < 10 and picks the current section,
                    // while current 70 gives 20 < 10, which is false, and picks the previous one.
                    if ((date != null) && (date.equals(targetDate) || date.before(targetDate))) {
                        // With no previous date, the current section is chosen.
                        long lastTime = (lastDate != null) ? lastDate.getTime() : 0;
                        long currentTime = date.getTime();
                        long targetTime = targetDate.getTime();

                        if ((lastDate == null) || ((targetTime - currentTime) < (lastTime - targetTime))) {
                            return new Point2(offset, -1);
                        }

                        // The section holding the previous dated entity is the closer one.
                        return new Point2(lastSection, -1);
                    }

                    // An undated entity stores null here, so the next match is treated as having
                    // no previous date.
                    lastDate = date;
                    lastSection = sectionIndex;
                }

                // offset counts finished sections, so it always equals sectionIndex when returned
                // above.
                ++offset;
            }

            // When no entity is at or before the date, the result is null; an unsectioned result
            // always yields section 0, and the second coordinate is always -1.
            offset = -1;
        }

        return (offset != -1) ? new Point2(offset, -1) : null;
    }

    public int getSectionCount() {
        // An unsectioned result counts as one section, even when it is empty.
        return (sections != null) ? sections.size() : 1;
    }

    public int getItemCount(int section) {
        if (sections != null) {
            return sections.get(section).getCount();
        } else if (section == 0) {
            return entities.size();
        } else {
            throw new ArrayIndexOutOfBoundsException(section);
        }
    }

    public Section getSection(int sectionIndex) {
        Section section = null;

        if (sections != null) {
            // An unsectioned result returns null for section 0, so callers must handle a null
            // Section.
            section = sections.get(sectionIndex);
        } else if (sectionIndex != 0) {
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }

        return section;
    }

    public boolean isEmpty() {
        // Reads the flat list, so a result with sections but no entities is empty.
        return entities.isEmpty();
    }

    public boolean hasSections() {
        return sections != null;
    }

    public MediaContentQueryResult(List<MediaEntity> entities, List<Section> sections) {
        super();

        if (entities == null) {
            entities = new ArrayList<MediaEntity>();
        }

        this.entities = entities;
        this.sections = sections;
        // With sections, totalCount is the sum of their counts and can differ from the flat list's
        // size; otherwise it is the list size.
        totalCount = 0;

        if (sections != null) {
            for (Section section : sections) {
                totalCount += section.getCount();
            }
        } else {
            totalCount = entities.size();
        }
    }

}
