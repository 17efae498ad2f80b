/*
 * Shows one folder's file list under its path, with a text that appears when the list is empty.
 * Each setter stores its value in a field and, if the views already exist, applies it at once.
 * onCreateView applies every stored value to the freshly inflated views, so the controller may
 * call the setters in any order, before or after the view is made.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.BasicFragment;

import app.view.FileBrowserView;

/**
 * List of the files of one folder, with the folder's path above it. The browsing itself is done by
 * AndroidFileBrowserViewController, which hands in the list adapter and the click listener.
 */
public class AndroidFileBrowserView extends BasicFragment implements FileBrowserView {

    private ListView listView;
    private TextView pathView;
    private TextView emptyView;

    // Kept until the views exist: the controller may set them before onCreateView.
    private ListAdapter listAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private String path;
    private String emptyText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frafilebrowser, container, false);
        listView = root.findViewById(R.id.filebrowser_list);
        pathView = root.findViewById(R.id.filebrowser_path);
        emptyView = root.findViewById(R.id.filebrowser_empty);
        // With the empty view attached, the list shows emptyView instead of rows whenever the
        // adapter is null or has no items.
        listView.setEmptyView(emptyView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
        pathView.setText(path);
        emptyView.setText(emptyText);
        return root;
    }

    public void setListAdapter(ListAdapter adapter) {
        listAdapter = adapter;
        // listView is null until onCreateView has run, which then applies the stored adapter
        // itself.
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        if (listView != null) {
            listView.setOnItemClickListener(listener);
        }
    }

    @Override
    public void setPath(String path) {
        this.path = path;
        if (pathView != null) {
            pathView.setText(path);
        }
    }

    @Override
    public void setEmptyViewText(String text) {
        emptyText = text;
        if (emptyView != null) {
            emptyView.setText(text);
        }
    }
}
