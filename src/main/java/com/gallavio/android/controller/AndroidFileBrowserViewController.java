/*
 * Shows the files of FileBrowserViewController in an Android list. loadItems runs getChildren on
 * an AsyncTask background thread, shows a progress dialog before the work and dismisses it
 * afterwards, then hands the list to FileListAdapter and calls the onListLoaded hook. The adapter
 * inflates a directory or file row layout per item and reuses rows through a view holder. For
 * files it also sets an icon chosen by extension and shows or hides the selection marks. Clicks
 * map a list position back to the adapter's File and pass it to onFileSelected.
 */
package com.gallavio.android.controller;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.display.BaseScreen;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileBrowserViewController;
import com.gallavio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Android specific File browser view controller
 *
 */
public class AndroidFileBrowserViewController extends FileBrowserViewController implements AdapterView.OnItemClickListener {

    protected AndroidFileBrowserView fileBrowserView;
    protected FileListAdapter adapter;

    public AndroidFileBrowserViewController(AndroidFileBrowserView fileBrowserView, Controller controller) {
        super(fileBrowserView, controller);
        this.fileBrowserView = fileBrowserView;
        // The adapter is built from the activity's inflater and attached here, so the view must
        // already be attached to an activity when the controller is created.
        adapter = new FileListAdapter(this.fileBrowserView.getActivity().getLayoutInflater());
        this.fileBrowserView.setListAdapter(adapter);
    }

    private static String refreshMessage() {
        return "Refreshing files list view";
    }

    private static String reloadMessage() {
        return "Reloading files list view";
    }

    @Override
    protected void refreshAdapter() {
        Logger.trace("AndroidFileBrowserViewController", () -> AndroidFileBrowserViewController.refreshMessage());
        if (adapter != null) {
            // Invalidation makes the list discard its rows and rebind them, so selection changes
            // show without replacing the file list.
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void loadItems() {
        // Load the files in a separate thread
        Logger.trace("AndroidFileBrowserViewController", () -> AndroidFileBrowserViewController.reloadMessage());
        LoadFilesTask task = new LoadFilesTask();
        task.execute();
    }

    private class LoadFilesTask extends AsyncTask<Void, Void, List<File>> {

        /**
         * -1 means no dialog was opened; onPostExecute dismisses a dialog only when onPreExecute
         * stored a real ID.
         */
        private int progressId = -1;

        @Override
        protected List<File> doInBackground(Void... params) {
            // Listing the children runs off the main thread; onPreExecute and onPostExecute run on
            // the main thread around it.
            return getChildren();
        }

        @Override
        protected void onPostExecute(List<File> files) {
            if (progressId != -1) {
                settings.dismissProgressDialog(getContainerScreen(), progressId);
            }
            // Replaces the whole list and notifies the view before the onListLoaded hook runs, so
            // subclasses see the new rows.
            adapter.setFiles(files);
            AndroidFileBrowserViewController.this.onListLoaded();
        }

        @Override
        protected void onPreExecute() {
            String message = strings.getString("loading_string");
            progressId = settings.showInfoDialog(getContainerScreen(), message);
        }
    }

    /**
     * Called when the file list has been loaded and shown in the view
     */
    protected void onListLoaded() {
        // by default do nothing
    }

    protected BaseScreen getContainerScreen() {
        return (BaseScreen) fileBrowserView.getContainerUiScreen();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapter != null) {
            // The position indexes the adapter's list directly, matching getItemId, which returns
            // the position itself.
            File file = adapter.getItem(position);
            onFileSelected(file);
        }
    }

    protected class FileListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private List<File> files;

        /**
         * Two view types let the list recycle a row only into an item of the same kind, so the tag
         * of a reused view always holds a holder from the matching layout.
         */
        private final int typeDirectory = 0;
        private final int typeFile = 1;
        private final int typeCount = 2;

        public FileListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.files = new ArrayList<File>();
        }

        public void setFiles(List<File> files) {
            this.files = files;
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.files.size();
        }

        public File getItem(int i) {
            return this.files.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public int getViewTypeCount() {
            return this.typeCount;
        }

        public int getItemViewType(int position) {
            File file = getItem(position);
            if (file.isDirectory()) {
                return this.typeDirectory;
            } else {
                return this.typeFile;
            }
        }

        /**
         * Caches the row's child views once per inflated row, so rebinding a recycled row does not
         * search the view tree again.
         */
        private class FileViewHolder {
            TextView nameView;
            ImageView iconView;
            View selectedView;
            ImageView checkmarkView;

            FileViewHolder(View view) {
                this.nameView = (TextView) view.findViewById(R.id.file_name);
                this.iconView = (ImageView) view.findViewById(R.id.file_icon);
                this.selectedView = view.findViewById(R.id.file_selected);
                this.checkmarkView = (ImageView) view.findViewById(R.id.file_checkmark);
            }
        }

        private void bindFileView(File file, FileViewHolder holder) {
            holder.nameView.setText(getFileLabel(file));

            // Takes the text after the last dot, so "trip.backup.jpg" gives "jpg", ".hidden" gives
            // "hidden", and a name with no dot gives an empty extension.
            String extension = "";
            int dotPos = file.getName().lastIndexOf('.');
            if (dotPos >= 0) {
                extension = file.getName().substring(dotPos + 1);
            }

            int resId = customization.getIconForExtension(extension);
            Resources r = fileBrowserView.getResources();
            holder.iconView.setBackground(ResourcesCompat.getDrawable(r, resId, null));
            // Both branches set visibility, because a recycled row may still show the marks of the
            // file it last displayed.
            if (!isSelected(file)) {
                holder.selectedView.setVisibility(View.GONE);
                holder.checkmarkView.setVisibility(View.GONE);
            } else {
                holder.selectedView.setVisibility(View.VISIBLE);
                holder.checkmarkView.setVisibility(View.VISIBLE);
            }
        }

        private void bindDirectoryView(File file, FileViewHolder holder) {
            holder.nameView.setText(getFileLabel(file));
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            FileViewHolder holder;
            File file = getItem(position);
            // A new row is inflated only when there is no view to reuse; otherwise its cached
            // holder is taken from the tag.
            if (view == null) {
                if (file.isDirectory()) {
                    view = inflater.inflate(R.layout.vwfilebrowseritem_directory, viewGroup, false);
                } else {
                    view = inflater.inflate(R.layout.vwfilebrowseritem_file, viewGroup, false);
                }
                holder = new FileViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (FileViewHolder) view.getTag();
            }

            if (file.isDirectory()) {
                bindDirectoryView(file, holder);
            } else {
                bindFileView(file, holder);
            }

            return view;
        }
    }
}
