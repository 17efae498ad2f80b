package com.gallavio.folders

import java.io.Serializable

/**
 * A class representing a path to a folder. The path consist of entries (folders), and could consists of a single entry.
 *
 * Class allows app to decide whether or not should path start from the root folder.
 */
data class FolderPath(val entries: List<FolderPathEntry>, val startsFromRoot: Boolean): Serializable {

    companion object {

        fun create(entry: FolderPathEntry, startsFromRoot: Boolean = true): FolderPath {
            return FolderPath(listOf(entry), startsFromRoot)
        }

        /**
         * One shared empty instance. renamed and shared do nothing on it because it has no last
         * entry.
         */
        private val EMPTY = FolderPath(listOf(), true)
        fun empty(): FolderPath {
            return EMPTY
        }
    }

    fun isEmpty(): Boolean {
        return entries.isEmpty()
    }

    /**
     * name and guid come from the last entry: the folder the path leads to.
     */
    fun name(): String? {
        return entries.lastOrNull()?.name
    }

    fun guid(): String? {
        return entries.lastOrNull()?.guid
    }

    /**
     * Changes the last entry in place and returns this same path. Any other path holding that
     * entry sees the change, so call copy() first to keep the original.
     */
    fun renamed(name: String): FolderPath {
        entries.lastOrNull()?.name = name
        return this
    }

    fun shared(shared: Boolean): FolderPath {
        entries.lastOrNull()?.isShared = shared
        return this
    }

    fun isShared(): Boolean {
        return entries.lastOrNull()?.isShared ?: false
    }

    fun hasParent(): Boolean {
        return entries.size > 1
    }

    fun pathToChildFolder(entry: FolderPathEntry): FolderPath {
        val pathEntries = entries + entry
        return FolderPath(pathEntries, startsFromRoot)
    }

    fun pathToParent(): FolderPath {
        val pathEntries = entries.dropLast(1)
        return FolderPath(pathEntries, startsFromRoot)
    }

    /**
     * indexOf relies on data-class equality of all three fields. If entry is absent, the index is
     * -1, slice(0..-1) is empty, and the result is an empty path.
     */
    fun pathToParent(entry: FolderPathEntry): FolderPath {
        val parentIndex = entries.indexOf(entry)
        val path = entries.slice(0..parentIndex)
        return FolderPath(path, startsFromRoot)
    }

    /**
     * An empty path that starts from root also counts as root.
     */
    fun isRootFolder(): Boolean {
        return !hasParent() && startsFromRoot
    }

    fun copy(): FolderPath {
        val entriesCopy = entries.map{it.copy()}.toList()
        return FolderPath(entriesCopy, startsFromRoot)
    }
}
