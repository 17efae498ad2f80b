package com.gallavio.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.InvitationToRate;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.controller.ManualBackupLauncher;
import com.gallavio.android.controller.TakePhotoHelper;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightSavedMessage;
import com.gallavio.client.controller.NewTodayFeatureMessage;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.AlveLinUpdateUIMessage;
import com.gallavio.client.controller.FlashbackLabelController;
import com.gallavio.client.controller.NotificationTriggerProvider;
import com.gallavio.client.controller.ActivityEventHandler;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.controller.IconResourceController;
import com.gallavio.client.controller.SpaceUsage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.BaseSource;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.jalrinix.model.CustomCard;
import com.gallavio.jalrinix.model.JalriNix;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.ItemDescriptions;
import com.gallavio.util.AppLogger;

import app.display.ScreenNavigator;
import app.display.MainScreen;
import app.display.BaseScreen;

import app.collage.MontagePlayer;

import app.clientaction.ClientActionFactory;
import app.download.PendingDownloadStore;
import app.factory.ServiceProvider;
import app.welleza.SpaceSaverInfoSource;
import app.dialog.PlatformLocator;
import app.bus.MessageBus;
import app.bus.MessageHandler;
import fab.FabAttachable;
import app.gallery.AlveLinAdapter;
import app.gallery.LabelsAdapter;
import app.gallery.CompositeAdapter;
import app.ui.JalriNixAdapter;
import app.ui.ZalleRiaAdapter;
import app.ui.TransferAdapter;
import cards.HighlightCard;

import analytics.AnalyticsManager;

import app.localization.MessageResolver;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import schedulers.MainThreadScheduler;

import uk.co.markormesher.android_fab.FloatingActionButton;

import java.util.Optional;

/**
 * Highlights screen: a composite list of transfers, invitations, picture of the day, feature hint
 * cards and highlights, with a FAB menu for upload, photo and puzzle.
 */
public class HighlightsFragment extends LabelsFragment implements MessageHandler, FabAttachable {

    private HighlightsAdapter highlightsAdapter;
    private AlveLinAdapter pictureOfTheDayAdapter;
    private JalriNixAdapter feedSource;
    private ZalleRiaAdapter cardSource;
    private CompositeAdapter concatAdapter;

    /**
     * Both flags are set together by feature-usage events 2 to 5. Each is cleared by its own
     * method on the next onResume.
     */
    private boolean pendingRateInvite = false;
    private boolean pendingRefresh = false;

    private FabScrollListener fabHelper;

    private Optional<TakePhotoHelper> takePhotoHelper = Optional.empty();
    /**
     * registerForActivityResult must run before the fragment is created, so the launcher is set up
     * at field initialisation. TakePicture reports true only when the camera app saved an image to
     * the given Uri.
     */
    ActivityResultLauncher<Uri> photoLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), visible ->
            onPhotoTaken(visible));

	private HighlightsScrollListener hintHelper;

    private void showSaveAsAlbumDialog(final Label label) {
        controller.getConnectionProvider().showAlertDialog(getContainerActivity(),
                controller.getStorage().getString("highlights_saving_as_album"),
                controller.getStorage().getString("highlights_saving_as_album_action"),
                () -> openLabel(label),
                null
        );
    }

	private void loadHighlightCards() {

		// Builds one card per type, skipping types that yield no card, collects them into a list
		// and hands it to showFeedItems on the
		// main thread. Any error goes to logFeedError instead. takeUntil emits the card that meets
		// the condition and then completes, so once feedSource is null the list stops at that
		// card.
		getHighlightsRepository()
			.observeTriggerTypes()
			.toObservable()
			.flatMap(type -> {
				HighlightCard card = createCard(type);
				return card == null ? Observable.<HighlightCard>empty() : Observable.just(card);
			})
			.takeUntil(this::isFeedEmpty)
			.toList()
			.observeOn(MainThreadScheduler.mainThread())
			.subscribe(list -> showFeedItems(list), e -> logFeedError(e));
	}

	private void handleNotificationTap() {
		try {
			final Bundle extras = getActivity().getIntent().getExtras();
			if (extras == null) {
				return;
			}
			if (extras.containsKey("HIGHLIGHT_GUID_FROM_NOTIFICATION")) {
				final long id = extras.getLong("HIGHLIGHT_GUID_FROM_NOTIFICATION");
				// The key is removed and the extras written back to the intent, so a later
				// onResume does not open the same flashback again.
				extras.remove("HIGHLIGHT_GUID_FROM_NOTIFICATION");
				getActivity().getIntent().replaceExtras(extras);

				// The GUID arrives as a long and labels are looked up by its decimal string. No
				// label means nothing is opened.
				final Label label = controller.getLabels().getLabelByGuid(String.valueOf(id));
				// The montage flag is read from the same extras after the GUID key was removed,
				// and defaults to false.
				final boolean playMontageIfPossible = extras.getBoolean("PLAY_MONTAGE_FROM_NOTIFICATION", false);

				if (label != null) {
					getFeatureController().openFlashback(label, playMontageIfPossible);
				}
			}
		} catch (Exception e) {
			AppLogger.errorWithCause("HighlightsFragment", HighlightsFragment::tapErrorLogMessage, e);
		}
	}

	/**
	 * The screen counts as empty when the composite holds exactly one item and that item has one
	 * of these two view types.
	 */
	private boolean isEmptyState() {
        if (concatAdapter.getItemCount() != 1) {
            return false;
        }

        int firstItemType = concatAdapter.getItemViewType(0);
        return firstItemType == 11111111 ||
				firstItemType == 22222222;
    }

    private boolean isPhotoFeatureEnabled() {
        return ServiceProvider.createTakePhotoCustomization().isTakePhotoEnabled();
    }

	@Override
	public void attachToFloatingActionButton(@NonNull final FloatingActionButton fab) {
		// The FAB is set up from a posted runnable, so the setup runs on a later pass of the UI
		// thread's message queue, not immediately.
		fab.post(() -> setupFab(fab));
	}

    /**
     * The scroll listener is attached only if recyclerView exists by then. Otherwise the FAB gets
     * its click handler but no scroll behaviour.
     */
    private void setupFab(final FloatingActionButton fab) {
		fab.show();
        fab.setOnClickListener(view -> onFabMenuClicked(view));

        attachFabHelper(fab);
    }

	private void onFabMenuClicked(View ignore) {
		showFabBottomSheet();
	}

	/**
	 * Each menu row is wired up only if the layout contains it. The take-photo row is hidden when
	 * the feature is disabled.
	 */
	private void showFabBottomSheet() {
		final BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.ThemeOverlay_Gallavio_FabBottomSheetDialog);

		View view = LayoutInflater.from(requireContext()).inflate(R.layout.lay_bottom_sheet_highlights, null);

		RelativeLayout uploadButton = view.findViewById(R.id.menu_upload_layout);
		if (uploadButton != null) {
			uploadButton.setOnClickListener(v -> onUploadMenuClicked(dialog, v));
		}

		RelativeLayout takePhotoButton = view.findViewById(R.id.menu_take_photo_layout);
		if (takePhotoButton != null) {
			takePhotoButton.setVisibility(isPhotoFeatureEnabled() ? View.VISIBLE : View.GONE);
			takePhotoButton.setOnClickListener(v -> onTakePhotoMenuClicked(dialog, v));
		}

		RelativeLayout puzzleButton = view.findViewById(R.id.menu_play_puzzle_layout);
		if (puzzleButton != null) {
			puzzleButton.setOnClickListener(v -> onPuzzleMenuClicked(dialog, v));
		}

		dialog.setContentView(view);
		// The sheet opens fully expanded, so every row shows without dragging.
		dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
		dialog.show();
	}

	private void onUploadMenuClicked(BottomSheetDialog dialog, View ignore) {
		openUploadScreen();
		dialog.dismiss();
	}

	private void onTakePhotoMenuClicked(BottomSheetDialog dialog, View ignore) {
		onTakePhotoClicked();
		dialog.dismiss();
	}

	private void onPuzzleMenuClicked(BottomSheetDialog dialog, View ignore) {
		openPuzzleScreen();
		dialog.dismiss();
	}

	@Override
	protected RecyclerView.Adapter currentAdapter() {
		return concatAdapter;
	}

	@Override
	protected boolean isEmptyList() {
		return isEmptyState() || concatAdapter.getItemCount() == 0;
	}

    /**
     * The card is ignored; the result depends only on whether the hint adapter exists yet.
     */
    private boolean isFeedEmpty(HighlightCard ignored) {
		return feedSource == null;
    }

    private void showFeedItems(List list) {
        feedSource.setHints(list);
    }

    private static String feedErrorLogMessage() {
        return "error getting feature hints ";
    }

    private static void logFeedError(Throwable ex) {
        AppLogger.errorWithCause("HighlightsFragment", HighlightsFragment::feedErrorLogMessage, ex);
    }

    /**
     * The listener is created once and reused across calls. Nothing is attached while recyclerView
     * is null.
     */
    private void setupHintHelper() {
        if (recyclerView != null) {
            if (hintHelper == null) {
                hintHelper = new HighlightsScrollListener(getAnalytics());
            }
            hintHelper.attach(recyclerView);
        }
    }

    //
    // Utils
    //

    private HighlightCard createCard(NotificationTriggerFactory.Type value) {
        MessageResolver storage = Controller.getInstance().getStorage();

        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();

        switch (value) {
				case FAMILY:
					return new HighlightCard(NotificationTriggerFactory.Type.FAMILY,
							R.drawable.highlight_fh_family_mirrored,
							storage.getString("highlight_fh_title__family"),
							storage.getString("highlight_fh_description__family"),
							() -> openFamilyScreen(navigator),
							() -> onFamilyTapped(),
							NotificationAnalytics.CardEvents.FAMILY_CARD);
				case EXPAND_PHONE: {
					// Only this card has a live title, which follows the space that can be freed.
					// Its description is a fixed single value.
					Observable<String> titleObservable = observeFreeUpTitle();
					return new HighlightCard(NotificationTriggerFactory.Type.EXPAND_PHONE,
							Integer.valueOf(R.drawable.highlight_fh_freeup_mirrored), titleObservable,
							Observable.just(storage.getString("highlight_fh_description__freeup")),
							() -> openExpandPhoneScreen(navigator), () -> onWelleZaTapped(),
							NotificationAnalytics.CardEvents.FREE_UP_STORAGE_CARD, null);
				}
				case MY_CONNECTION:
					return new HighlightCard(NotificationTriggerFactory.Type.MY_CONNECTION,
							R.drawable.highlight_fh_xcloud_mirrored,
							storage.getString("highlight_fh_title__xcloud"),
							storage.getString("highlight_fh_description__xcloud"),
							() -> openMyConnectionsScreen(navigator), () -> onMyConnectionTapped(),
							NotificationAnalytics.CardEvents.XCLOUD_CARD);
				case ENABLE_FACE_CONSENT:
					return new HighlightCard(NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT,
							R.drawable.highlight_fh_people_mirrored,
							storage.getString("highlight_fh_title__people"),
							storage.getString("highlight_fh_description__people"),
							() -> openFaceSearchScreen(navigator), () -> onFaceConsentTapped(),
							NotificationAnalytics.CardEvents.FACE_CARD);
				case TV_PANEL:
					return new HighlightCard(NotificationTriggerFactory.Type.TV_PANEL,
							R.drawable.highlight_fh_tv_panel_mirrored,
							storage.getString("tv_panel_notification_invitation_title"),
							storage.getString("tv_panel_notification_invitation_subtitle"),
							() -> openTvPanel(navigator), () -> onTvPanelTapped(),
							NotificationAnalytics.CardEvents.TV_CARD);
				case CUSTOMER_EXTERNAL_SERVICE:
					return new HighlightCard(NotificationTriggerFactory.Type.CUSTOMER_EXTERNAL_SERVICE,
							R.drawable.highlight_fh_customer_external_service_mirrored,
							storage.getString("customer_external_service_notification_invitation_title"),
							storage.getString("customer_external_service_notification_invitation_subtitle"),
							() -> openCustomerExternalService(navigator),
							() -> onCustomerExternalServiceTapped(),
							NotificationAnalytics.CardEvents.CUSTOMER_EXTERNAL_SERVICE_CARD);
            case MARKETING_FRAMES:
                return new HighlightCard(NotificationTriggerFactory.Type.MARKETING_FRAMES,
                        2131231428,
                        storage.getString("marketing_frames_fh_title"),
                        storage.getString("marketing_frames_fh_subtitle"),
                        () -> openMarketingFrames(navigator),
                        () -> onMarketingFramesTapped(),
                        NotificationAnalytics.CardEvents.MARKETING_FRAMES_CARD);
            // May return null; see createCustomCard.
            case CUSTOM:
                return createCustomCard(storage);
				// Any type not listed above, CLOUD_STATUS included, gets the cloud status card.
				default:
					return new HighlightCard(NotificationTriggerFactory.Type.CLOUD_STATUS,
							R.drawable.highlight_fh_cloudstatus_mirrored,
							storage.getString("highlight_fh_title__cloudstatus"),
							storage.getString("highlight_fh_description__cloudstatus"),
							() -> openCloudStatus(), () -> onCloudStatusTapped(),
							NotificationAnalytics.CardEvents.CLOUD_STATUS_CARD);
        }
    }

    private HighlightCard createCustomCard(MessageResolver storage) {
        JalriNix hint = ServiceProvider.createDeviceStateStore().getStoredHint();

        // Returns null when there is no stored hint, no card, or no title and message for the
        // device language.
        if (hint == null) {
			AppLogger.errorWith("HighlightsFragment", HighlightsFragment::nullJalriNixMessage);
            return null;
        }

        CustomCard card = hint.getCard();
        if (card == null) {
			AppLogger.errorWith("HighlightsFragment", HighlightsFragment::nullCustomNotificationMessage);
            return null;
        }

        //try to avoid most problems by checking the existence of the localized message
        //that we are going to show at creation time
        String locale = storage.getLocale().getLanguage();
        // getLanguage gives only the language code, so the title and message maps below are looked
        // up by that code.
        if (!card.isLocalizedFor(locale)) {
			AppLogger.errorWith("HighlightsFragment", () -> missingMessageOrTitleMessage(locale));
            return null;
        }

        // The lookups below rely on isLocalizedFor having passed for the same locale.
        return new HighlightCard(NotificationTriggerFactory.Type.CUSTOM,
                card.getImageUrl(),
                (String) card.getTitle().get(locale),
                (String) card.getMessage().get(locale),
                () -> openCustomCard(card),
                () -> onCustomCardDismissed(),
                NotificationAnalytics.CardEvents.CUSTOM_FEATURE_CARD);
    }

    private static String nullJalriNixMessage() {
        return "Stored feature hint is null";
    }

    private static String nullCustomNotificationMessage() {
        return "Custom notification is null";
    }

    private static String missingMessageOrTitleMessage(String locale) {
        return "Missing message or title for " + locale;
    }

    /**
     * Runs the card's call to action with the container activity.
     */
    private void openCustomCard(CustomCard card) {
        ClientActionFactory.create(getContainerActivity()).createClientAction(card.getCallToAction()).execute();
    }

    private void onCustomCardDismissed() {
        logAndTriggerCard(NotificationTriggerFactory.Type.CUSTOM);
    }

    private void onWelleZaTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.EXPAND_PHONE);
    }

    private static void openMyConnectionsScreen(ScreenNavigator navigator) {
        navigator.goToScreen(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
    }

    private void onMyConnectionTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.MY_CONNECTION);
    }

    /**
     * The search screen is opened with a plugin ID so it knows which source to refresh.
     */
    private static void openFaceSearchScreen(ScreenNavigator navigator) {
        Bundle refreshable = new Bundle();
        refreshable.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        navigator.openScreen(Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID, refreshable);
    }

    private void onFaceConsentTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT);
    }

    /**
     * The main screen reads this extra to open the TV panel.
     */
    private static void openTvPanel(ScreenNavigator navigator) {
        Bundle bundle = new Bundle();
        bundle.putString("OpenTvPanel", "FROM_NOTIFICATION");
        navigator.launchClassScreen(AndroidMainScreen.class, bundle, false);
    }

    private void onTvPanelTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.TV_PANEL);
    }

	/**
	 * The main screen reads this extra to open the customer external service.
	 */
	private static void openCustomerExternalService(ScreenNavigator navigator) {
		Bundle bundle = new Bundle();
		bundle.putString("OpenCustomerExternalService", "FROM_NOTIFICATION");
		navigator.launchClassScreen(AndroidMainScreen.class, bundle, false);
	}

	private void onCustomerExternalServiceTapped() {
		logAndTriggerCard(NotificationTriggerFactory.Type.CUSTOMER_EXTERNAL_SERVICE);
	}

    private static void openMarketingFrames(ScreenNavigator navigator) {
        navigator.goToScreen(Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID);
    }

    private void onMarketingFramesTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.MARKETING_FRAMES);
    }

    private void onCloudStatusTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.CLOUD_STATUS);
    }

    private static void openFamilyScreen(ScreenNavigator navigator) {
        navigator.goToScreen(Controller.ScreenID.FAMILY_SCREEN);
    }

    private void onFamilyTapped() {
        logAndTriggerCard(NotificationTriggerFactory.Type.FAMILY);
    }

	private static void openExpandPhoneScreen(ScreenNavigator navigator) {
		navigator.goToScreen(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
	}

    private static String discardLogMessage(NotificationTriggerFactory.Type value) {
        return "user swiped " + value + " hint, going to discard it";
    }

    private static String discardSnapshotLogMessage() {
        return "print a discarded repository snapshot: " + DiscardedFeatureRepository.getInstance().getDiscardedTypes().toString();
    }

    private void openLabel(Label label) {
        this.dispatchLabelClick(label, false);
    }

    private static String tapErrorLogMessage() {
        return "Error handling tap on highlight notification";
    }

    //hitting the camera request in this fragment
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Request code 1 matches the camera request sent from onTakePhotoClicked. The permission
        // is checked again here rather than read from the results array.
        if (requestCode == 1) {
            if (Permissions.PermissionChecker.create(getContext()).hasCameraAccess()) {
                launchTakePhoto();
            }
        }
    }

    /**
     * A true result means the picture was saved; false means it was cancelled. Nothing happens
     * until the helper exists.
     */
    private void onPhotoTaken(Boolean visible) {
        if (takePhotoHelper.isPresent()) {
            if (visible) {
                takePhotoHelper.get().importPhoto();
            } else {
                takePhotoHelper.get().deletePendingFile();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleNotificationTap();

        AppLogger.debugWith("HighlightsFragment", HighlightsFragment::resumeSnapshotLogMessage);

        // Order matters: a pending notification tap is handled first, then the feed is rebuilt.
        // After that the invitation card reloads, and deferred rate and share prompts are shown
        // last.
        loadHighlightCards();
        dismissCurrentCard();
        showPendingRateInvite();
        applyPendingRefresh();
    }

    private static String resumeSnapshotLogMessage() {
        return "[ON RESUME] print a discarded repository snapshot: " + DiscardedFeatureRepository.getInstance().getDiscardedTypes().toString();
    }

    private void openUploadScreen() {
        new ManualBackupLauncher().startBackupFromFragment(source, this);
    }

    private void openPuzzleScreen() {
        AnalyticsManager.monitor.trackEvent(Event.MENU_ITEM_CREATE_PUZZLE_PLUS);
        Controller.getInstance().getConnectionProvider().goToScreen(Controller.ScreenID.PUZZLE_SCREEN_ID);
    }

    /**
     * Events 1 and 6 show the rate and share prompts right away. Events 2 to 5 only set flags, and
     * onResume shows those prompts later. Any other value is ignored.
     */
    private void onFeatureUsageEvent(int event) {
        switch (event) {
            case 1:
            case 6:
                new InvitationToRate(getActivity()).maybeShowRateDialog();
                ServiceProvider.createInviteToShare(getActivity()).maybeShowCrouton();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                pendingRateInvite = true;
                pendingRefresh = true;
                break;
            default:
                //ignore
                break;
        }
    }

    /**
     * Shows the rate dialog at most once per batch of deferred events, then clears the flag.
     */
    private void showPendingRateInvite() {
        if (pendingRateInvite) {
            new InvitationToRate(getActivity()).maybeShowRateDialog();
            pendingRateInvite = false;
        }
    }

    /**
     * A total of 0 uses the plain title. Any other total replaces "${SPACE}" in the template with
     * ItemDescriptions.formatSize(bytes).
     */
    private String freeUpSpaceTitle(Long bytes) {
        MessageResolver storage = Controller.getInstance().getStorage();
        if (bytes == 0) {
            return storage.getString("highlight_fh_title__freeup");
        } else {
            String starting = ItemDescriptions.formatSize(bytes);
            String template = storage.getString("highlight_fh_title__freeup_with_space");
            return template.replace("${SPACE}", starting);
        }
    }

    /**
     * Backup starts for the source the task queue returns for this ID, not for this fragment's
     * source.
     */
    private void openCloudStatus() {
        BaseSource cloudSource = Controller.getInstance().getTaskQueue().getSource(2048);
        new ManualBackupLauncher().startBackupFromFragment(cloudSource, this);
    }

    /**
     * viewController must be a FlashbackLabelController; any other type throws ClassCastException
     * here.
     */
    private FlashbackLabelController getFeatureController() {
        return (FlashbackLabelController) viewController;
    }

    /**
     * Shows the share invitation once per batch of deferred events, then clears the flag.
     */
    private void applyPendingRefresh() {
        if (pendingRefresh) {
            ServiceProvider.createInviteToShare(getActivity()).maybeShowCrouton();
            pendingRefresh = false;
        }
    }

    /**
     * The listener is created once and reused, and it is attached again on each call.
     */
    private void attachFabHelper(FloatingActionButton fab) {
        if (recyclerView != null) {
            if (fabHelper == null) {
                fabHelper = new FabScrollListener(fab, null);
            }
            fabHelper.attach(recyclerView);
        }
    }

    private NotificationTriggerProvider getHighlightsRepository() {
        return ServiceProvider.createScanStateStore();
    }

    /**
     * Without camera permission the request goes out with code 1, and the photo is launched from
     * onRequestPermissionsResult if granted.
     */
    private void onTakePhotoClicked() {
        AnalyticsManager.monitor.trackEvent(Event.MENU_ITEM_TAKE_PHOTO_PLUS);
        if (Permissions.PermissionChecker.create(getContext()).hasCameraAccess()) {
            launchTakePhoto();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Recomputes the free-up title whenever the preferences, the pending uploads or the pending
     * downloads change. distinctUntilChanged skips totals equal to the previous one, and the
     * result is delivered on the main thread for the card.
     */
    private Observable<String> observeFreeUpTitle() {
        return new SpaceSaverInfoSource(
                PlatformLocator.getPreferences(),
                PendingUploadRepository.getInstance(getContext()).observeNextState(),
                PendingDownloadStore.getInstance(getContext()).observeState()
        ).getSpaceSaverInfo()
                .map(SpaceUsage::getTotalBytes)
                .distinctUntilChanged()
                .map(bytes -> freeUpSpaceTitle(bytes))
                .observeOn(MainThreadScheduler.mainThread());
    }

    /**
     * Each launch asks the helper for a new Uri for the camera app to write to.
     */
    private void launchTakePhoto() {
        if (takePhotoHelper.isPresent()) {
            photoLauncher.launch(takePhotoHelper.get().getTargetUri(requireContext()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 123, RESULT_OK with a selected label moves the current label there, and
        // RESULT_OK with a new name renames it. Any other result code clears the current label.
        switch (requestCode) {
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                        Label label = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
                        getFeatureController().moveCurrentLabel(label);
                    } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                        String name = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                        getFeatureController().renameCurrentLabel(name);
                    }
                } else {
                    getFeatureController().clearCurrentLabel();
                }
                break;
        }
        // super is still called for every request code, including 123.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupHintHelper();
    }

    private void logAndTriggerCard(NotificationTriggerFactory.Type value) {
        AppLogger.debugWith("HighlightsFragment", () -> discardLogMessage(value));

        // The type is discarded before the feed reloads, so the reload reads the updated
        // repository.
        DiscardedFeatureRepository.getInstance().markDiscarded(value);
        loadHighlightCards();

        AppLogger.debugWith("HighlightsFragment", HighlightsFragment::discardSnapshotLogMessage);
    }

    /**
     * Does nothing until createLabelsAdapter has created the invitation adapter.
     */
    private void dismissCurrentCard() {
        if (cardSource != null) {
            cardSource.reload();
        }
    }

    //
    // MessageHandler
    //

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof HighlightSavedMessage) {
            showSaveAsAlbumDialog(((HighlightSavedMessage) message).getLabel());
        } else if (message instanceof AlveLinUpdateUIMessage) {
            updateAlveLin();
        } else if (message instanceof NewTodayFeatureMessage) {
			loadHighlightCards();
		}
    }

    @Override
    protected LabelsAdapter createAdapter() {
		pictureOfTheDayAdapter = new AlveLinAdapter((BaseScreen) getContainerUiScreen());
		highlightsAdapter = new HighlightsAdapter((BaseScreen) getContainerUiScreen(),
				getFeatureController(),
				source,
				ServiceProvider.getPhotoStore());

		//feed adapters
		feedSource = new JalriNixAdapter(new ArrayList<>());
		cardSource = new ZalleRiaAdapter(getContainerActivity());
		concatAdapter = new CompositeAdapter();
		concatAdapter.registerAdapter(new TransferAdapter((BaseScreen) getContainerUiScreen()));

		concatAdapter.registerAdapter(cardSource);
		// The picture-of-the-day adapter is added disabled. refreshAdapter enables it after its
		// first refresh completes.
		concatAdapter.addAdapter(pictureOfTheDayAdapter, false);

		concatAdapter.registerAdapter(feedSource);
		concatAdapter.registerAdapter(highlightsAdapter);
		concatAdapter.setAdapterEnabled(highlightsAdapter, true);

		// The recycler shows concatAdapter (see getRecyclerAdapter), while the base class receives
		// only highlightsAdapter.
		return highlightsAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These three bus handlers must match the ones removed in onDestroy. Otherwise the bus
        // would go on delivering to a destroyed fragment.
        MessageBus bus = MessageBus.getInstance();
        bus.addHandler(HighlightSavedMessage.class, this);
        bus.addHandler(AlveLinUpdateUIMessage.class, this);
        bus.addHandler(NewTodayFeatureMessage.class, this);

        // The feature-usage subscription is added to the fragment's disposable, and events are
        // handled on the main thread because they can open dialogs.
        getDisposable().add(
                FeatureUsageObserver.getInstance().getSubject()
                        .subscribeOn(Schedulers.io())
                        .observeOn(MainThreadScheduler.mainThread())
                        .subscribe(it -> {
                                onFeatureUsageEvent((int) it);
                           }
                        )
        );
        // takePhotoHelper stays empty until this point. launchTakePhoto and onPhotoTaken do
        // nothing while it is empty.
        takePhotoHelper = Optional.of(new TakePhotoHelper(source, getContainerActivity()));

    }

    /**
     * Returning false leaves long clicks unconsumed.
     */
    @Override
    public boolean handleLabelLongClick(Label label) {
        return false;
    }

    @Override
    public void onDestroy() {
        MessageBus bus = MessageBus.getInstance();
        bus.removeHandler(HighlightSavedMessage.class, this);
        bus.removeHandler(AlveLinUpdateUIMessage.class, this);
        bus.removeHandler(NewTodayFeatureMessage.class, this);

        super.onDestroy();
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Does nothing until the adapter exists. The loading view is updated again when the refresh
     * completes.
     */
    public void updateAlveLin() {
        if (pictureOfTheDayAdapter != null) {
            setLoadingViewVisibility(viewController.shouldShowLoading());
            pictureOfTheDayAdapter.loadPictures(() -> refreshAdapter());
        }
    }

    /**
     * Enabling must come before notifyDataSetChanged so the composite includes the refreshed
     * items.
     */
    private void refreshAdapter() {
        concatAdapter.setAdapterEnabled(pictureOfTheDayAdapter, true);
        pictureOfTheDayAdapter.notifyDataSetChanged();
        setLoadingViewVisibility(viewController.shouldShowLoading());
    }

    @Override
    public void reportSessionToMonitor() {
        if (getContainerActivity() instanceof MainScreen) {
            AnalyticsManager.monitor.trackEvent(Event.SCREEN_HIGHLIGHT_VIEW);
        }
    }

    /**
     * Refreshes the picture of the day and the invitation card only; the highlight cards are
     * rebuilt in onResume.
     */
    @Override
    public void resume() {
        super.resume();
        updateAlveLin();
        dismissCurrentCard();
    }

    @NonNull
    @Override
    protected LabelsViewController createViewController() {
        ActivityEventHandler montageHandler = MontagePlayer.forFragment(this);
        return new IconResourceController(this, (BaseScreen) getContainerUiScreen(), montageHandler);
    }
}
