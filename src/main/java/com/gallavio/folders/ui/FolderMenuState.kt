/*
 * Immutable set of flags for which folder menu actions to offer. Every flag defaults to false, so
 * a caller names only the flags it turns on and copy() derives variants.
 */
package com.gallavio.folders.ui

data class FolderMenuState(
        val searchFolder: Boolean = false,
        val createFolder: Boolean = false,
        val deleteFolder: Boolean = false,
        val renameFolder: Boolean = false,
        val enterMultiselect: Boolean = false,
        val enterMultiselectAsAction: Boolean = false,
        val shareLinkFolder: Boolean = false,
        val deleteLinkFolder: Boolean = false,
        val isSharedFolder: Boolean = false
) {

    /**
     * Replaces the generated data class text with an explicit listing of all nine fields in
     * declaration order, under its own label.
     */
    override fun toString(): String {
        return "FragmentFragmentMenuState(searchFolder=" + searchFolder + ", createFolder=" + createFolder +
                ", deleteFolder=" + deleteFolder + ", renameFolder=" + renameFolder +
                ", enterMultiselect=" + enterMultiselect + ", enterMultiselectAsAction=" + enterMultiselectAsAction +
                ", shareLinkFolder=" + shareLinkFolder + ", deleteLinkFolder=" + deleteLinkFolder +
                ", isSharedFolder=" + isSharedFolder + ")"
    }
}
