/*
 * Keeps an unordered, duplicate-free set of media entities in a HashSet. It can be built empty,
 * from one entity, from a collection, from a list of items or from another selection. Callers add,
 * remove and query members. getEntities hands out the backing set itself, while clone gives an
 * independent set holding the same entity objects.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A set of media entities representing an arbitrary selection.
 */
public final class Selection implements Cloneable {

    /**
     * Iteration order, and so the order seen by firstEntity and getVideoStories, follows HashSet
     * hashing, not insertion.
     */
    private Set<MediaEntity> _entities = new HashSet<>();

    /**
     * Default constructor.
     */
    public Selection() {
    }

    public void clear() {
        _entities.clear();
    }

    public void add(MediaEntity entity) {
        _entities.add(entity);
    }

    /**
     * Returns the live set, so changes made through it change this selection.
     */
    public Set<MediaEntity> getEntities() {
        return _entities;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Selection clone = (Selection) super.clone();
        // Without a new set the clone would share the original's HashSet and change it too; the
        // entity objects themselves stay shared.
        clone._entities = new HashSet<>(_entities);
        return clone;
    }

    // ---------- Convenience methods ----------

    public boolean contains(MediaEntity entity) {
        if (entity == null) {
            return false;
        } else {
            return _entities.contains(entity);
        }
    }

    /**
     * Returns the first entity in the selection.
     *
     * @return The first entity in the selection,
     * or {@code null} if the selection is empty.
     */
    public MediaEntity firstEntity() {
        // With more than one member, which one comes back depends on hash order, not on when it
        // was added.
        Iterator<MediaEntity> iterator = _entities.iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            return null;
        }
    }

    public void remove(MediaEntity entity) {
        if (entity != null) {
            _entities.remove(entity);
        }
    }

    public List<RealTimesGroup> getVideoStories() {
        List<RealTimesGroup> videoStories = new ArrayList<>();

        for (MediaEntity entity : _entities) {
            // The cast assumes every entity reporting isVideoStory is a RealTimesGroup.
            if (entity.isVideoStory()) {
                videoStories.add((RealTimesGroup) entity);
            }
        }

        return videoStories;
    }

    public boolean isEmpty() {
        return _entities.isEmpty();
    }

    public int size() {
        return _entities.size();
    }

    @Override
    public String toString() {
        return _entities.toString();
    }

    public Selection(MediaEntity entity) {
        this();

        if (entity != null) {
            add(entity);
        }
    }

    public Selection(Collection<MediaEntity> entities) {
        this();

        if (entities != null) {
            for (MediaEntity entity : entities) {
                add(entity);
            }
        }
    }

    /**
     * A List<MediaItem> cannot match the Collection<MediaEntity> overload because Java generic
     * types are invariant, so item lists need this constructor.
     */
    public Selection(List<MediaItem> items) {
        this();

        if (items != null) {
            for (MediaItem item : items) {
                add(item);
            }
        }
    }

    /**
     * Copies the other selection's members into a fresh set, so later edits to either one do not
     * affect the other.
     */
    public Selection(Selection selection) {
        this(selection.getEntities());
    }
}
