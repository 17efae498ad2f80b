package com.gallavio.android.activities;

/**
 * The page of a file item that has a thumbnail or a preview: like any item page, it shows that
 * image.
 */
public class FileWithPreviewSourceHolderFragment extends SourceHolderFragment {
}
