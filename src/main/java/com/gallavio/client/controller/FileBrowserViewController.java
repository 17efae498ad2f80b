/*
 * Drives a file browser view by keeping the folder shown and a list of selected files. It lists
 * the folder's children for subclasses, which render them through loadItems and refreshAdapter. A
 * synthetic root "/" stands for the set of storage roots taken from the external storage paths.
 * When there is only one root, that root is opened directly instead. Opening a folder sets the
 * view's path and reloads it, and selecting or deselecting a file refreshes it. initView must run
 * first so that currentFolder is set before children are listed or back is handled.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;

import app.dialog.PlatformLocator;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.view.FileBrowserView;
import com.gallavio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileBrowserViewController {

    private static final String TAG_LOG = "FileBrowserViewController";

    private final FileBrowserView view;
    protected final Controller controller;
    protected final MessageResolver strings;
    protected final Customization customization;
    protected final ScreenNavigator settings;

    // Current folder
    private File currentFolder;
    /**
     * Compared by identity in isRootFolder and getChildren, so only this instance counts as the
     * synthetic root, not any other File for "/".
     */
    private final File rootFolder = new File("/");

    // Selected files
    private final List<File> selectedFiles = new ArrayList<File>();
    private File initialFolder = null;
    private final List<File> rootFolders = new ArrayList<File>();

    /**
     * Storage location whose matching storage root is labelled as primary; the other roots are
     * labelled secondary.
     */
    private final File defaultFolder;

    public FileBrowserViewController(FileBrowserView view, Controller controller) {
        this.view = view;
        this.controller = controller;
        this.strings = controller.getStorage();
        this.customization = controller.getCustomization();
        this.settings = controller.getConnectionProvider();
        // Runs inside the constructor, so an overriding addRootFolders or getDefaultFolder
        // executes before the subclass constructor body.
        addRootFolders(rootFolders);
        defaultFolder = getDefaultFolder();
    }

    private void openFolder(File folder) {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Opening folder: " + folder.getPath());
        }
        currentFolder = folder;
        reloadView();
    }

    private void openRootFolder() {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Opening root folder");
        }
        // With a single storage root the synthetic root level is skipped and that root is shown
        // directly.
        if (rootFolders.size() == 1) {
            openFolder(rootFolders.get(0));
        } else {
            openFolder(rootFolder);
        }
    }

    private void openParentFolder() {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Opening up folder");
        }
        // Reached from onBackPressed only for folders that are neither the synthetic root nor a
        // storage root.
        openFolder(currentFolder.getParentFile());
    }

    private boolean isNameBefore(File file1, File file2) {
        return file1.getName().compareToIgnoreCase(file2.getName()) < 0;
    }

    private String getCurrentPath() {
        return currentFolder.getPath();
    }

    private File resolveFile(File file) {
        return file;
    }

    /**
     * Folders and files use separate rules, which together keep the list folders-first with each
     * group sorted by name, ignoring case.
     */
    private int insertionIndex(File file, List<File> currentChildren) {
        if (file.isDirectory()) {
            return folderInsertionIndex(file, currentChildren);
        } else {
            return fileInsertionIndex(file, currentChildren);
        }
    }

    /**
     * Returns the first index holding a file, or a folder whose name sorts after this one.
     * Example: children [a/, c/, x.txt] and folder b/ give 1; folder d/ gives 2, just before
     * x.txt.
     */
    private int folderInsertionIndex(File folder, List<File> children) {
        // Directories are sorted in an alphanumeric order and put at the beginning of the list
        for (int i = 0; i < children.size(); ++i) {
            File child = children.get(i);
            if (!child.isDirectory()) {
                // A folder should be put before files
                return i;
            } else if (isNameBefore(folder, child)) {
                return i;
            }
        }
        return children.size();
    }

    /**
     * Skips folders and returns the first file whose name sorts after this one. Example: [a/,
     * b.txt, d.txt] with c.txt gives 2; with z.txt it gives 3, the end.
     */
    private int fileInsertionIndex(File file, List<File> children) {
        // Files are sorted in an alphanumeric order, putting directories at the beginning
        for (int i = 0; i < children.size(); ++i) {
            File child = children.get(i);
            if (child.isDirectory()) {
                continue;
            } else if (isNameBefore(file, child)) {
                return i;
            }
        }
        return children.size();
    }

    private boolean isDefaultFolder(File file) {
        return file != null && file.equals(defaultFolder);
    }

    private boolean isRootFolder(File file) {
        // Identity rather than equals, matching the check in getChildren.
        return file != null && file == rootFolder;
    }

    private boolean isStorageRoot(File file) {
        return file != null && rootFolders.contains(file);
    }

    /**
     * True only for a storage root that is also the sole root; since the root level is skipped in
     * that case, back cannot go higher.
     */
    private boolean isOnlyRoot(File file) {
        return file != null && rootFolders.contains(file) &&
                rootFolders.size() == 1;
    }

    abstract protected void loadItems();

    protected void reloadView() {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Reloading view");
        }
        // The path label is set before the subclass reloads its items.
        view.setPath(getCurrentPath());
        loadItems();
    }

    protected void deselectFile(File file) {
        selectedFiles.remove(file);
        refreshView();
    }

    protected void refreshView() {
        refreshAdapter();
    }

    abstract protected void refreshAdapter();

    protected void setInitialFolder(File folder) {
        initialFolder = folder;
    }

    protected void clearSelection() {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Unselecting all files");
        }
        clearSelectedFiles();
    }

    protected void selectFile(File file) {
        selectedFiles.add(file);
        refreshView();
    }

    protected void clearSelectedFiles() {
        selectedFiles.clear();
        refreshView();
    }

    protected List<File> getChildren() {
        if (Logger.isLoggable(3) && currentFolder != null &&
                currentFolder.getPath() != null) {
            Logger.trace(TAG_LOG, "Computing children for current parent folder: " +
                         currentFolder.getPath());
        }

        // At the synthetic root the children are the storage-root list field itself, in the order
        // it was filled and not re-sorted.
        if (currentFolder == rootFolder) {
            return rootFolders;
        }
        List<File> children = new ArrayList<File>();
        for (File child : listCurrentFiles()) {
            // Hidden and unreadable entries are left out.
            if (!child.isHidden() && child.canRead()) {
                child = resolveFile(child);
                if (child != null) {
                    // Each entry is inserted at its sorted position, so the list stays ordered as
                    // it grows.
                    children.add(insertionIndex(child, children), child);
                }
            }
        }
        return children;
    }

    protected String getEmptyText() {
        return strings.getString("file_browser_empty_text_default");
    }

    protected String getFileLabel(File file) {
        // Storage roots show a localized primary or secondary name instead of their directory
        // name.
        if (isStorageRoot(file)) {
            if (isDefaultFolder(file)) {
                return strings.getString("files_selective_upload_primary_storage_name");
            } else {
                return strings.getString("files_selective_upload_secondary_storage_name");
            }
        }
        return file.getName();
    }

    protected void addRootFolders(List<File> result) {
        for (String root : controller.getMessageHelper().getExternalStoragePaths()) {
            result.add(new File(root));
        }
    }

    public File[] listCurrentFiles() {
        // Before any folder is opened this is empty; listFiles returns null for non-directories or
        // I/O errors, which is also mapped to an empty array.
        if (currentFolder == null) {
            return new File[0];
        }
        File[] files = currentFolder.listFiles();
        return files != null ? files : new File[0];
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    protected File getDefaultFolder() {
        return new File(PlatformLocator.getPreferenceStoreService().getSdCardRoot());
    }

    /**
     * A selected file is always deselected first; an unselectable file goes to onFileClicked
     * instead of being selected.
     */
    protected void toggleFile(File file) {
        if (isSelected(file)) {
            deselectFile(file);
            return;
        }
        if (!isSelectable(file)) {
            onFileClicked(file);
            return;
        }
        selectFile(file);
    }

    public void initView() {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Init view");
        }
        view.setEmptyViewText(getEmptyText());

        // An initial folder that no longer exists falls back to the root level.
        if (initialFolder != null && initialFolder.exists()) {
            openFolder(initialFolder);
            return;
        }
        openRootFolder();
    }

    protected void onFileClicked(File file) {
        // By default the action is ignored
    }

    protected boolean isSelectable(File file) {
        // By default any file is selectable
        return true;
    }

    protected boolean isSelected(File file) {
        return selectedFiles.contains(file);
    }

    public boolean onBackPressed() {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Back button pressed");
        }
        // Returning false leaves the back press to the caller; a storage root among several goes
        // back to the root level, any other folder goes to its parent.
        if (isRootFolder(currentFolder) || isOnlyRoot(currentFolder)) {
            return false;
        }
        if (isStorageRoot(currentFolder)) {
            openRootFolder();
        } else {
            openParentFolder();
        }
        return true;
    }

    public void onFileSelected(File file) {
        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "File selected: " + file.getPath());
        }
        // Entering a folder clears the selection before the new folder loads; a file is toggled
        // instead.
        if (file.isDirectory()) {
            clearSelection();
            openFolder(file);
            return;
        }
        toggleFile(file);
    }
}
