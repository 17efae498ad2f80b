/*
 * Hosts the animation editor. onCreate reads the editor options from the launching intent,
 * acquires the shared app services and turns the story, passed as a serialized extra, into a list
 * of photo URIs. If at least two photos remain, it feeds them and the options to the view model
 * before wiring up the layout. Back presses pop the navigation stack or cancel, the submit button
 * hands export to ExportClickListener, and results go back to the caller through
 * setAnimationResult. Two flags record which services were acquired, so onDestroy releases only
 * those.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationExportType;
import com.altarel.IMP.animation.fragments.BitmapLoadingFailedDialog;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.widget.FadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.media4.AnimationConfig;
import app.media4.AnimationEditorViewModel;
import app.media4.AppConfigHolder;
import app.media4.RtLog2;
import app.media4.DeviceManager;
import app.media4.NetworkMonitor;
import app.media4.NotificationCenter;
import app.media4.SignatureCache;
import app.media4.TransferManager;
import androidx.navigation.ui.NavigationUI;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

public class AnimationEditorActivity extends AppCompatActivity {

    /**
     * Intent extra key for the Bundle that carries the parcelled AnimationEditorOptions under
     * ANIMATION_EDITOR_OPTIONS.
     */
    public static final String ANIMATION_EDITOR_BUNDLE = "AnimationEditorBundle";

    public static final String ANIMATION_EDITOR_OPTIONS = "AnimationEditorOptions";

    /**
     * Result extra key for the exported file path: empty on cancel, and possibly null after a
     * failed export.
     */
    public static final String RESULT_ANIMATION = "ResultAnimation";

    /**
     * Photos beyond the thirtieth, in release-date order, are dropped from the animation.
     */
    public static final int MAX_PHOTOS_IN_ANIMATION = 30;

    public static final int MIN_PHOTOS_IN_ANIMATION = 2;

    /**
     * Package-private so ExportClickListener can set the busy state and start the export.
     */
    AnimationEditorViewModel mViewModel;

    private FadingProgressBar mProgressBar;

    private View mSubmitButton;

    /**
     * True only once MediaLibrary.acquire succeeds; it gates the release of the services acquired
     * after it.
     */
    private boolean mServicesAcquired;

    /**
     * Set at the end of onCreate, so an early return there skips CloudStickersManager.release.
     */
    private boolean mStickersAcquired;

    protected Comparator<MediaItem> _releaseDateComparatorForSort1 = new Comparator<MediaItem>() {
        public int compare(final MediaItem mi1, final MediaItem mi2) {
            // Orders items by ascending getReleaseDate, so the animation's frames follow the
            // items' release order.
            return mi1.getReleaseDate().compareTo(mi2.getReleaseDate());
        }
    };

    private void cancelAndFinish() {
        // Cancelling reports an empty path rather than leaving the result extra unset.
        setAnimationResult(Activity.RESULT_CANCELED, "");
        finish();
    }

    final void setAnimationResult(int resultCode, String localFilePath) {
        // The result Intent carries the code twice, once as the Activity result code and once as a
        // resultCode extra, alongside the file path.
        Intent data = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        data.putExtra("resultCode", resultCode);
        data.putExtra(RESULT_ANIMATION, localFilePath);
        setResult(resultCode, data);
    }

    private void setLoading(Boolean isBusy) {
        // The submit button is disabled while the view model reports busy, which keeps taps from
        // reaching ExportClickListener during that time.
        mSubmitButton.setEnabled(!isBusy);
        if (isBusy) {
            mProgressBar.show();
        } else {
            mProgressBar.hide();
        }
    }

    private List<Uri> buildPhotoUris() {
        // NotificationCenter is acquired before anything can fail, which is why onDestroy releases
        // it unconditionally.
        NotificationCenter.acquire();
        ApplicationState.getInstance().setActivity(this);

        try {
            MediaLibrary.acquire(this);
            mServicesAcquired = true;
        } catch (SQLitePersistentStoreDowngradeException e) {
            OptionDialogController.showFromResources(StringIds.downgradeErrorTitle,
                    StringIds.downgradeErrorMessage, StringIds.dismissLabel,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController vc,
                                                                        int selectedOptionIndex) {
                            AnimationEditorActivity.this.finish();
                        }
                    });
            // Returning null leaves mServicesAcquired false, so onDestroy does not release the
            // services that were never acquired.
            return null;
        }

        NetworkMonitor.acquire(this);
        ImageManager.acquire(this);
        DeviceManager.acquire(this);
        AssetCacheManager.acquire(this);

        // The directory may be null, in which case SignatureCache's directory is not set here.
        File directory = AppConfigHolder.getAppConfig().getStorageDirectory(this, true);
        if (directory != null) {
            SignatureCache.getInstance().setDirectory(directory);
        }

        DeviceManager.getInstance().setDiscovering(true);
        TransferManager.acquire(this);
        TransferManager.getInstance().initialize();

        // The story arrives as a serialized StoryProxy extra and is rebuilt into a RealTimesGroup
        // so its items can be read.
        StoryProxy proxy = (StoryProxy)getIntent().getSerializableExtra("Story");
        RealTimesGroup story = RealTimesGroup.fromStoryProxy(proxy);
        List<MediaItem> storyItems = story.getItems();

        // sort items
        Collections.sort(storyItems, _releaseDateComparatorForSort1);

        List<Uri> mediaItemUris = new ArrayList<>();
        for(MediaItem item : storyItems) {
            // The cap is checked before the type check, so at most 30 URIs come back. With 35
            // photos, 30 are added and the error is logged once before the loop stops.
            if (mediaItemUris.size() >= MAX_PHOTOS_IN_ANIMATION) {
                RtLog2.error("AnimationEditor", "Max " + MAX_PHOTOS_IN_ANIMATION + " allowed in animation");
                break;
            }

            // Non-photo items are logged and skipped without counting toward the cap. A story of
            // one photo and three videos yields one URI and triggers the dialog below.
            if (!item.isPhoto()) {
                RtLog2.error("AnimationEditor", "Invalid media item type (" + item.getMediaType() + ") for " + item.getAssetUrl());
                continue;
            }

            mediaItemUris.add(Uri.parse(item.getAssetUrl().toString()));
        }

        // With fewer than two photos, the activity finishes once the dialog is dismissed, but the
        // short list is still returned, and onCreate goes no further.
        if (mediaItemUris.size() < MIN_PHOTOS_IN_ANIMATION) {
            RtLog2.error("AnimationEditor", "Not enough photos to create animation. Need at least two photos!");
            OptionDialogController.showFromResources(StringIds.notEnoughPhotosTitle,
                    StringIds.notEnoughPhotosMessage, StringIds.dismissLabel,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController vc,
                                                                        int selectedOptionIndex) {
                            AnimationEditorActivity.this.finish();
                        }
                    });
        }

        return mediaItemUris;
    }

    private void showErrorDialog(Boolean preloadFailed) {
        if (preloadFailed) {
            BitmapLoadingFailedDialog dialog = new BitmapLoadingFailedDialog();
            dialog.show(getSupportFragmentManager(), "AnimationError");
        }
    }

    private void handleBack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NavHostFragment navHostFragment = (NavHostFragment) fragmentManager.findFragmentById(ResourceIds.navHostFragment);
        NavController navController = navHostFragment.getNavController();
        // When navController.popBackStack() returns false, the editor cancels and closes. The back button and
        // system back share this path.
        if (!navController.popBackStack()) {
            cancelAndFinish();
        }
    }

    private void setupBottomNavigation() {
        BottomNavigationView bottomNav = findViewById(ResourceIds.bottomNavigation);
        // A no-op reselect listener makes BottomNavigationView skip its selection callback when
        // the current tab is tapped again, so that page is not navigated to afresh.
        bottomNav.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
            }
        });

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(ResourceIds.navHostFragment);
        // Binds the tabs to the navigation graph, so selecting a tab navigates and navigating
        // updates the checked tab.
        NavigationUI.setupWithNavController(bottomNav, navHostFragment.getNavController());
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle animationEditorBundle = intent.getBundleExtra(ANIMATION_EDITOR_BUNDLE);
        AnimationEditorOptions options = animationEditorBundle.getParcelable(ANIMATION_EDITOR_OPTIONS);
        mViewModel = new ViewModelProvider(this).get(AnimationEditorViewModel.class);

        List<Uri> storyImages = buildPhotoUris();
        // With fewer than two photos (or no library) buildPhotoUris' dialog finishes the editor: it makes no
        // animation (AnimationConfig takes two photos or more) and shows no pages.
        if (storyImages == null || storyImages.size() < MIN_PHOTOS_IN_ANIMATION) {
            return;
        }
        setContentView(LayoutIds.activityAnimationEditor);
        AnimationConfig config = new AnimationConfig(storyImages);
        config.setSize(options.getAnimationSize());
        config.setFrameDuration(options.getDefaultFrameRate());
        // The repeat count applies only to video exports; other export types leave the config's
        // default.
        if (options.getExportType() == AnimationExportType.VIDEO) {
            config.setRepeatCount(options.getVideoRepeatCount());
        }
        mViewModel.setAnimationSource(config);
        mViewModel.setOptions(options);

        mProgressBar = findViewById(ResourceIds.progressBar);
        findViewById(ResourceIds.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        mSubmitButton = findViewById(ResourceIds.submitButton);
        // Both observers are tied to this activity's lifecycle, so they stop once it is destroyed.
        mViewModel.getBusyData().observe(this, busy -> setLoading(busy));
        mSubmitButton.setOnClickListener(new ExportClickListener(this, options));

        setupBottomNavigation();

        // A failed preload shows BitmapLoadingFailedDialog; a false value shows nothing.
        mViewModel.getPreloadFailedData().observe(this, preloadFailed -> showErrorDialog(preloadFailed));

        CloudStickersManager.acquireForActivity(this);
        mStickersAcquired = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases mirror the acquisitions: stickers are released only if onCreate reached its
        // end, and the library-dependent services only if MediaLibrary.acquire succeeded.
        if (mStickersAcquired) {
            CloudStickersManager.release();
        }
        NotificationCenter.release();
        if (mServicesAcquired) {
            MediaLibrary.release();
            NetworkMonitor.release();
            ImageManager.release();
            DeviceManager.release();
            AssetCacheManager.release();
            TransferManager.release();
        }
    }
}
