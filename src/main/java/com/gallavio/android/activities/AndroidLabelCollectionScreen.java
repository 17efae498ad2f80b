/*
 * Shows one label's item collection as a single-page ViewPager and handles the label's toolbar
 * actions: adding items, leaving the label, viewing members and playing a montage. onCreate sets
 * the layout and creates the collection factory before building the pager, because the pager
 * adapter asks that factory for a collection when it builds its page. Item picks come back through
 * onActivityResult. Request code 1 adds the picked ids to the label, and request code 2 shows the
 * screen again after the members screen returns. Every result is also forwarded to the montage
 * player stored by playMontage, if one is set. Subclasses supply the grid layout type.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UiUtils;
import com.gallavio.client.collection.CollectionRegistry;
import com.gallavio.client.collection.LabelCollectionFactory;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.controller.MontagePlayerController;
import com.gallavio.client.controller.MontageListener;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.LabelPickItemsHandler;
import com.gallavio.util.Logger;

import app.display.BaseScreen;

import app.collage.MontagePlayer;

import app.factory.ServiceProvider;

import java.util.Hashtable;
import java.util.Map;

import java.util.Optional;

public abstract class AndroidLabelCollectionScreen extends ScreenBasicFragmentActivity
        implements LabelPickItemsHandler, MontageListener {

    /**
     * Gives the inner pager adapter the factory stored by initCollectionController; this is null
     * until onCreate has run that method.
     */
    static LabelCollectionFactory getCollectionController(AndroidLabelCollectionScreen screen) {
        return screen.collectionController;
    }

    private static final String TAG_LOG = "AndroidLabelCollectionScreen";

    /**
     * Created and started at the end of onCreate, and released in onDestroy.
     */
    private MontagePlayerController screenController2;

    private LabelCollectionFactory collectionController;

    /**
     * Receives every later activity result once playMontage has stored a player. It stays empty
     * until then, and each playMontage call replaces it.
     */
    private Optional<ActivityEventHandler> pendingResults = Optional.empty();

    /**
     * Looks the label up again from the intent's id and wraps it with its source in a
     * LabelActionController, which adds the picked ids as a vector. The false flag is passed
     * through unchanged.
     */
    private void addItemsToLabel(long[] itemIds) {

        Label label = new Labels().getLabelByGuid(getLabelId());
        BaseSource labelSource = getLabelSource(label);

        LabelActionController labelActionController = new LabelActionController(
                Controller.getInstance(), labelSource, this);
        labelActionController.addItemsToLabel(UiUtils.toLongVector(itemIds), label, false);
    }

    /**
     * The adapter captures the label id as it is when setupViewPager runs.
     */
    private PagerAdapter createPagerAdapter() {
        return new LabelCollectionPagerAdapter(getLabelId(), getSupportFragmentManager());
    }

    /**
     * Builds the label's BaseSource through Labels.getLabelIcon on the controller's shared task
     * queue; the picker and LabelActionController both use it.
     */
    private BaseSource getLabelSource(Label label) {
        return new Labels().getLabelIcon(Controller.getInstance().getTaskQueue(), label);
    }

    private static String setCoverNotSupportedMessage() {
        return "setCover not supported for Collaborative Labels";
    }

    private static String optionsNotSupportedMessage() {
        return "Options not supported";
    }

    private static String noNetworkMessage() {
        return "There is no network connection: cannot add items to label";
    }

    private static String montageResultMessage(int requestCode, int resultCode) {
        return "Calling montage player onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode;
    }

    private static String montagePlayerNotPresentMessage() {
        return "Montage player is not present";
    }

    private static void deliverActivityResult(int requestCode,
                                              int resultCode,
                                              Intent data,
                                              ActivityEventHandler pendingResult) {
        pendingResult.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs as the completion callback of leaveLabel and asks the connection provider to show this
     * screen.
     */
    private void onLabelLeft() {
        Controller.getInstance().getConnectionProvider().showScreen(this);
    }

    /**
     * Hands the player a freshly resolved label, so it sees the label as currently stored rather
     * than a cached copy.
     */
    private void passLabelToCallback(ActivityEventHandler callback) {
        Label label = new Labels().getLabelByGuid(getLabelId());
        callback.onLabelChanged(label);
    }

    /**
     * Starts the members screen with request code 2, which onActivityResult answers by showing
     * this screen again. The label must resolve from the stored id because its id is read
     * directly.
     */
    private void openLabelMembers() {
        Label label = new Labels().getLabelByGuid(getLabelId());
        Map<String, Object> extras = new Hashtable<String, Object>();
        extras.put("EXTRA_LABEL_ID", label.getId());

        Controller controller = Controller.getInstance();
        controller.getConnectionProvider().startScreenWithResult(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID,
                                                        extras,
                                                        2,
                                                        (BaseScreen) getUiScreen());
    }

    /**
     * All three getters read the launching intent's extras, so that intent must carry extras.
     */
    protected String getLabelId() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ID");
    }

    protected String getLabelName() {
        return getIntent().getExtras().getString("EXTRA_LABEL_NAME");
    }

    protected String getLabelOrigin() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ORIGIN");
    }

    protected int getLayoutId() {
        return R.layout.actsourcefilteredview;
    }

    /**
     * Supplied by subclasses and passed to the grid fragment built in the pager adapter.
     */
    protected abstract ThumbnailsGridView.LayoutType getLayoutType();

    /**
     * Overridable hook that onCreate calls before setupViewPager, so the adapter finds the factory
     * already set.
     */
    protected void initCollectionController() {
        collectionController = ServiceProvider.createCollectionRepository();
    }

    /**
     * Passes the localized no_connection_toast text to the connection provider's isScreenVisible
     * check and returns its answer. Callers stop their action when it is false.
     */
    protected boolean hasNetwork() {
        return Controller.getInstance().getConnectionProvider().isScreenVisible(
                this,
                Controller.getInstance().getStorage().getString("no_connection_toast")
        );
    }

    /**
     * A missing origin extra yields false, because the comparison calls equals on the constant's
     * string.
     */
    protected boolean isSharedLabel() {
        return Labels.Origin.SHARED.toString().equals(getLabelOrigin());
    }

    /**
     * SET_COVER and unknown options only log. ADD_TO requires hasNetwork and then opens the picker
     * for the label's source under request code 1.
     */
    @Override
    public void launchPickItemsActivity(Label label,
                                        LabelPickItemsHandler.LaunchPickItemOption action) {
        if (LabelPickItemsHandler.LaunchPickItemOption.SET_COVER.equals(action)) {
            Logger.info(TAG_LOG, () -> setCoverNotSupportedMessage());
        } else if (LabelPickItemsHandler.LaunchPickItemOption.ADD_TO.equals(action)) {
            if (!hasNetwork()) {
                Logger.info(TAG_LOG, () -> noNetworkMessage());
                return;
            }
            Intent pickItemIntent = new Intent(this, AndroidPickItemsFromSource.class);
            pickItemIntent.putExtra("AndroidPickItemsFromSource_refreshableId", getLabelSource(label).getId());
            startActivityForResult(pickItemIntent, 1);
        } else {
            Logger.info(TAG_LOG, () -> optionsNotSupportedMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result code other than RESULT_OK skips the label handling, but it is still forwarded
        // to the player below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The picker returns the chosen ids under the same key prefix it was launched
                // with.
                this.addItemsToLabel(intent.getExtras().getLongArray(
                        "AndroidPickItemsFromSource_itemIds"));
            } else if (requestCode == 2) {
                Controller.getInstance().getConnectionProvider().showScreen((BaseScreen) getUiScreen());
            }
        }
        // Forward the result to the player
        Logger.info(TAG_LOG, () -> montageResultMessage(requestCode, resultCode));
        // A missing player is logged as an error, but the method still completes normally.
        if (!pendingResults.isPresent()) {
            Logger.errorWith(TAG_LOG, () -> montagePlayerNotPresentMessage());
        }
        // The stored player receives every result, whatever its request code, including codes 1
        // and 2 handled above.
        pendingResults.ifPresent(callback -> deliverActivityResult(requestCode, resultCode, intent, callback));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer initializer = AppInitializer.getInstance();

        setContentView(getLayoutId());

        // Must run before setupViewPager, whose adapter calls getCollectionController when it
        // builds its page.
        initCollectionController();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getLabelName());

        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setupViewPager();

        // The controller gets the plan repository, the app settings and the controller's image
        // cache, and starts at once so it is active for the activity's whole life.
        screenController2 = new MontagePlayerController(this,
                ServiceProvider.createPlanRepository(),
                initializer.getSettings(), initializer.getController().getImageCache()
        );
        screenController2.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // When the label no longer resolves, the menu stays empty. True is still returned so the
        // menu is shown.
        Label label = new Labels().getLabelByGuid(getLabelId());
        if (label != null) {
            LabelsMenuProvider menuProvider = new LabelsMenuProvider(
                    this,
                    label,
                    null,
                    false,
                    ServiceProvider.createBackupOptions().isSatisfied()
            );
            menuProvider.populateMenu(menu, label);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller that onCreate started.
        screenController2.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_label_addto:
                // Goes through the same path as the picker handler, so the network check and
                // request code 1 apply.
                launchPickItemsActivity(new Labels().getLabelByGuid(getLabelId()), LaunchPickItemOption.ADD_TO);
                return true;
            case R.id.menu_label_leave: {
                Label label = new Labels().getLabelByGuid(getLabelId());
                BaseSource labelSource = getLabelSource(label);

                LabelActionController labelActionController = new LabelActionController(
                        Controller.getInstance(), labelSource, this);
                // onLabelLeft runs only when leaveLabel calls back.
                labelActionController.leaveLabel(label, () -> onLabelLeft());
                return true;
            }
            case R.id.menu_label_view_members:
                openLabelMembers();
                return true;
            case R.id.menu_label_play_montage:
                playMontage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // A user-notification launch opens the members list. Removing the extra and replacing the
        // intent's extras keeps a later onResume on the same intent from opening that list again.
        if (intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE") &&
                 intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE").equals("USER_NOTIFICATION_TYPE")){
            Bundle extras = intent.getExtras();
            extras.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
            intent.replaceExtras(extras);
            openLabelMembers();
        }
    }

    /**
     * Does nothing when hasNetwork is false. Otherwise it stores the new player first, so results
     * from activities it starts are forwarded to it, and then hands it the label.
     */
    public void playMontage() {
        if (!hasNetwork()) {
            return;
        }
        ActivityEventHandler montagePlayer = MontagePlayer.forActivity(this);
        pendingResults = Optional.of(montagePlayer);
        pendingResults.ifPresent(callback -> passLabelToCallback(callback));
    }

    protected void setupViewPager() {
        ViewPager viewPager = findViewById(R.id.actsourcefiltered_view_pager);
        PagerAdapter pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void showMontageFeature(boolean visible) {}

    @Override
    public void showMontageHint(boolean visible) {}

    /**
     * Serves exactly one page, the label's collection fragment, and caches it after the first
     * successful build.
     */
    public class LabelCollectionPagerAdapter extends FragmentPagerAdapter {

        private final String labelId;

        /**
         * Built once on success and returned on later getItem calls.
         */
        private Fragment fragment;

        public LabelCollectionPagerAdapter(String labelId, FragmentManager fm) {
            super(fm);
            this.labelId = labelId;
        }


        /**
         * Creates a collection for the label, shared or not, and registers it. Each call registers
         * a new one, and the returned registry id is what the fragment is given.
         */
        private long getCollectionId() throws Exception {
            return CollectionRegistry.register(
                    getCollectionController(AndroidLabelCollectionScreen.this).create(labelId, isSharedLabel())
            );
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    try {
                        // Caching the fragment means a collection is registered only once per
                        // successful build.
                        if (fragment == null) {
                            fragment = AndroidSharedLabelCollectionView.createNew()
                                    .withCollectionId(getCollectionId())
                                    .withLayoutType(getLayoutType());
                        }
                        return fragment;
                    } catch (Exception e) {
                        // On failure the fragment stays null and an empty page is shown, so a
                        // later request for the page tries again.
                        if (Logger.isLoggable(Logger.ERROR)) {
                            Logger.errorWithCause("AndroidLabelCollectionScreen", "Unable to get the fragment", e);
                        }
                        return new Fragment();
                    }
            }
            // Any position other than 0 yields null.
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
