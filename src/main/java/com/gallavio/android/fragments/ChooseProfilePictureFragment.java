/*
 * Lets the user tap the profile picture and choose an image through the system content picker. The
 * chosen image is shown at once. Then, on an IO thread, it is copied into a file in the cache
 * directory and uploaded as the account picture. Work still running is dropped when the view is
 * destroyed.
 */
package com.gallavio.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.RxUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.account.AccountPictureUploader;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * The profile picture of the edit-profile screens: tapping it picks an image from the device,
 * which is shown and uploaded as the account's picture.
 */
public class ChooseProfilePictureFragment extends Fragment {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Registered as a field so it exists before the fragment is created, as the activity result
     * API requires; launching it limits the picker to image MIME types.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
    private ImageView pictureView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frachooseprofilepicture, container, false);
        pictureView = view.findViewById(R.id.profile_picture_image);
        pictureView.setOnClickListener(v -> pickImage.launch("image/*"));
        return view;
    }

    private void onImagePicked(Uri uri) {
        // Nothing is picked when the user backs out of the picker.
        if (uri == null) {
            return;
        }
        pictureView.setImageURI(uri);
        // Each pick writes to the same cache file name, replacing the previous copy.
        File file = new File(requireContext().getCacheDir(), "profile_picture.jpg");
        AccountPictureUploader uploader = new AccountPictureUploader(Controller.getInstance().getConfiguration());
        // The upload starts only after the copy completes, and both run off the main thread.
        disposables.add(Completable.fromAction(() -> copy(uri, file))
                .andThen(uploader.uploadPhotoAsync(file))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxUtils.emptyAction, RxUtils.logError));
    }

    private void copy(Uri uri, File file) throws Exception {
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing disposes any copy or upload still in progress, so none of that work outlives
        // the view.
        disposables.clear();
    }
}
