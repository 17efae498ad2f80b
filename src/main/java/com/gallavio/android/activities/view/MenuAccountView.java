/*
 * Menu header view that shows the account's avatar, name and storage text. A click opens account
 * settings through the main screen controller once one is set, and the avatar is loaded by a photo
 * loader supplied separately.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AndroidMainScreenController;

import app.profile.photo.ProfilePhotoLoader;

/**
 * A custom view showing the account item of the menu.
 */
public class MenuAccountView  extends RelativeLayout
                              implements View.OnClickListener  {

    protected AndroidMainScreenController mainScreenCtrl;

    protected ImageView avatarView;
    protected TextView  nameView;
    protected TextView  storageView;

    private ProfilePhotoLoader profilePictureLoader;

    public MenuAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Runs from the constructor. Inflating with attachToRoot true makes the layout's views
     * children of this RelativeLayout, which is why findViewById on this view finds them.
     */
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vwmenuaccountitem, this, true);

        avatarView    = (ImageView) findViewById(R.id.account_item_imageview);
        nameView      = (TextView)  findViewById(R.id.account_item_name);
        storageView   = (TextView)  findViewById(R.id.account_item_storage_description);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks before setMainScreenCtrl, or after it was given null, do nothing.
        if (mainScreenCtrl != null) {
            mainScreenCtrl.openAccountSettings();
        }
    }

    public void setStorageText(String text) {
        storageView.setText(text);
    }

    public void setAccountName(String text) {
        nameView.setText(text);
    }

    public void setMainScreenCtrl(AndroidMainScreenController mainScreenCtrl) {
        this.mainScreenCtrl = mainScreenCtrl;
    }

    public void setProfilePictureLoader(ProfilePhotoLoader loader) {
        profilePictureLoader = loader;
    }

    /**
     * Does nothing until a loader is set; otherwise the loader fills avatarView, given a fixed
     * drawable id and the border flag.
     */
    public void loadProfilePicture(boolean addBorder) {
        if (profilePictureLoader != null) {
            profilePictureLoader.loadProfilePhoto(
                    avatarView, 2131231873, addBorder);
        }
    }

}
