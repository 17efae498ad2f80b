/*
 * Hosts the puzzle screen by turning every user input into a PuzzleAction on one PublishSubject
 * that the PuzzleViewModel consumes. Inputs include the bottom toolbar, the options menu, the back
 * key, drag-and-drop swaps, the photo picker result and the celebration tooltip. The view model
 * answers with two streams: states, drawn by renderViewState, and one-off effects, handled by
 * renderEvent. Both are observed on the main thread and held in a CompositeDisposable that
 * onDestroy clears. Rendering builds the grid adapter for the first non-null puzzle, updates it
 * afterwards and tears it down when the puzzle is null; a solved puzzle plays an animation and
 * then the celebration tooltip.
 */
package com.gallavio.android.activities.puzzle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.GridLayoutManager
import com.davemorrissey.labs.subscaleview.ImageSource
import analytics.AnalyticsManager
import app.factory.ServiceProvider
import app.media4.ToastNotifier
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.android.AppInitializer
import com.gallavio.android.TooltipManager
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.NotificationAnalytics
import com.gallavio.functional.SerializableFunction
import com.gallavio.puzzle.PuzzleBitmapInserter
import com.gallavio.puzzle.PuzzleSource
import com.gallavio.puzzle.PuzzleSourceImpl
import com.gallavio.puzzle.PuzzleAction
import com.gallavio.puzzle.PuzzleViewModel
import com.gallavio.puzzle.PuzzleViewModel.Effect
import com.gallavio.puzzle.PuzzleViewState
import com.gallavio.ui.common.BasicFragmentActivity
import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalError
import com.gallavio.util.RxUtils
import app.ui.binding.PuzzleBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import it.sephiroth.android.library.tooltip.Tooltip
import app.display.BaseScreen

/**
 * Implements the drag-and-drop listener so the piece adapter can report swaps back here; every
 * user action reaches the view model as a PuzzleAction on `intents`.
 */
class PuzzleActivity : BasicFragmentActivity(), BaseScreen, PuzzleDragHandler.DragAndDropListener {
    /**
     * Holds the state and effect subscriptions; onDestroy clears it so no render callback reaches
     * binding after the activity is destroyed.
     */
    private val disposables = CompositeDisposable()

    private lateinit var viewModel: PuzzleViewModel

    /**
     * Single stream for every PuzzleAction. A PublishSubject delivers only to its current
     * subscribers and replays nothing.
     */
    private lateinit var intents: PublishSubject<PuzzleAction>

    /**
     * Null until the first non-null puzzle is rendered, and set back to null whenever a state has
     * no puzzle, so the next puzzle builds a fresh adapter.
     */
    private var gridAdapter: PuzzlePieceAdapter? = null

    /**
     * Copied from the latest view state; onPrepareOptionsMenu reads it to enable the help item.
     */
    private var helpEnabled = false

    /**
     * Lazy because resources cannot be read while the activity is being constructed; the first
     * read happens in createViewModel or renderViewState.
     */
    private val rowsCount: Int by lazy {
        resources.getInteger(R.integer.puzzle_rows_count)
    }

    private val columnsCount: Int by lazy {
        resources.getInteger(R.integer.puzzle_columns_count)
    }

    private val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    private lateinit var binding: PuzzleBinding

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires. Only a RESULT_OK result with at least
     * one id sends an action, and only the first id is used: [42L, 7L] sends OneMoreSelected(42).
     */
    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            it.data?.extras?.getLongArray("AndroidPickItemsFromSource_itemIds")?.firstOrNull()?.let { itemId ->
                intents.onNext(PuzzleAction.OneMoreSelected(itemId))
            }
        }
    }

    private lateinit var celebrationTooltip: PuzzleCelebrationTooltip

    /**
     * Milliseconds between the end of the solve animation and showing the celebration tooltip.
     */
    private val renderDelay = 1000L

    override fun getUiScreen(): Activity {
        return this
    }

    /**
     * Called by the piece adapter when a drag ends; both positions are forwarded unchanged as a
     * Swap for the view model to apply.
     */
    override fun dragAndDropPerformed(
        dragFrom: Int,
        dropTo: Int
    ) {
        intents.onNext(PuzzleAction.Swap(dragFrom, dropTo))
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.PUZZLE_SCREEN_ID
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationAnalytics.trackClickFromIntent(intent)
        binding = PuzzleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The bottom toolbar's menu is separate from the options menu, so its items get their own
        // listeners, which route into the same handleMenuItem.
        menuInflater.inflate(R.menu.menu_puzzle_bottom, binding.bottomToolbar.menu)

        (0 until binding.bottomToolbar.menu.size()).forEach { itemIndex ->
            binding.bottomToolbar.menu
                .getItem(itemIndex)
                .setOnMenuItemClickListener { onMenuItemClick(it) }
        }

        // Created before the view model is wired and before any listener can fire, because every
        // callback reads this lateinit field.
        intents = PublishSubject.create()

        // The factory lambda runs only when the provider holds no PuzzleViewModel for this
        // activity; otherwise the stored instance is returned.
        viewModel = ViewModelProvider(this, viewModelFactory {
            initializer { createViewModel() }
        }).get(PuzzleViewModel::class.java)

        // Consecutive states that compare equal are skipped, so an unchanged state does not redraw
        // or replay the solve animation. An error ends the subscription under Rx rules, and no
        // further states are rendered after it.
        disposables.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        renderViewState(it)
                    },
                    RenderStateErrorHandler::reportError
                )
        )

        // Effects are not deduplicated: renderEvent handles each emitted effect as it arrives.
        disposables.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        renderEvent(it)
                    },
                    RenderEventErrorHandler::reportError
                )
        )

        // Hands the subject to the view model together with a callback that emits the action
        // parsed from the launching intent. The initial request therefore travels on the same
        // stream as user actions.
        viewModel.processIntents(intents) {
            intents.onNext(parseIntentEvent(intent))
        }
        // Marks the puzzle as played each time the activity is created.
        ServiceProvider.createPuzzleFeature().setPuzzlePlayed(true)

        // Assigned last in onCreate. State and effect callbacks are posted to the main looper, so
        // they run after onCreate returns and can rely on this field. The share-puzzle, share-app
        // and download-picture callbacks push Start, Pause and DownloadPicture respectively.
        celebrationTooltip = PuzzleCelebrationTooltip(
            context = this,
            lifecycleOwner = this,
            monitor = AnalyticsManager.monitor,
            sharePuzzleCallback = {
                intents.onNext(PuzzleAction.Start)
            },
            shareAppCallback = {
                intents.onNext(PuzzleAction.Pause)
            },
            downloadPicCallback = {
                intents.onNext(PuzzleAction.DownloadPicture)
            },
            localization = ServiceProvider.getLocalization()
        )
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        return handleMenuItem(item)
    }

    /**
     * Called only from the factory in onCreate; rows, columns and the screen aspect ratio are read
     * once here and passed to the view model.
     */
    private fun createViewModel(): PuzzleViewModel {
        val mediaSetProvider = ServiceProvider.getPuzzleMediaSetProvider()
        val puzzleGenerator = PuzzleSourceImpl(mediaSetProvider)

        return PuzzleViewModel(
            puzzleGenerator,
            rowsCount,
            columnsCount,
            getAspectRatio(),
            AnalyticsManager.monitor
        )
    }

    /**
     * Height divided by width of the display. A 1080 by 2340 pixel screen gives about 2.167;
     * dividing a Double by an Int keeps the fraction.
     */
    private fun getAspectRatio(): Double {
        val displayMetrics = applicationContext.resources.displayMetrics
        val dw = displayMetrics.widthPixels
        val dh = displayMetrics.heightPixels

        return dh.toDouble() / dw
    }

    /**
     * Does not call super, so the back key never finishes the activity by itself. An open
     * celebration tooltip is dismissed; otherwise Reset is sent, and closing is left to effects
     * from the view model.
     */
    override fun onBackPressed() {
        if (celebrationTooltip.isShowing) {
            celebrationTooltip.dismiss()
        } else {
            intents.onNext(PuzzleAction.Reset)
        }
    }

    /**
     * Ids that handleMenuItem does not know fall through to the framework handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (handleMenuItem(item)) {
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.menu_puzzle_top, menu)

        return true
    }

    /**
     * Runs after renderViewState calls invalidateOptionsMenu. If the help item is absent from the
     * menu, the safe call does nothing.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(R.id.menuid_puzzle_help)?.isEnabled = helpEnabled

        return true
    }

    /**
     * Shared by the bottom toolbar listeners and the options menu. Returns true for each id it
     * handles and false otherwise, so callers can fall back.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation behaves exactly like the back key.
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menuid_puzzle_share -> {
                intents.onNext(PuzzleAction.Start)
            }
            R.id.menuid_puzzle_challenge_friend -> {
                intents.onNext(PuzzleAction.Refresh)
            }
            R.id.menuid_puzzle_help -> {
                intents.onNext(PuzzleAction.Retry)
            }
            // The only handled item that sends no action directly; its action comes later from the
            // picker result.
            R.id.menuid_puzzle_one_more_selected -> {
                openPhotoPicker()
            }
            R.id.menuid_puzzle_one_more_random -> {
                intents.onNext(PuzzleAction.Stop)
            }
            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Draws a full view state: the grid and final image, the solve sequence, the visibility of the
     * spinner, container and toolbar buttons, and the help flag.
     */
    private fun renderViewState(viewState: PuzzleViewState) {
        val state = viewState.puzzle

        if (state != null) {
            // Reads the nullable property once into adapter, so the null check and the update use
            // the same value.
            gridAdapter.let { adapter ->
                if (adapter == null) {
                    // First puzzle after a null state: builds the adapter and a grid of
                    // columnsCount columns, and loads the final image, which is set only here.
                    gridAdapter = PuzzlePieceAdapter(
                        puzzle = state,
                        container = binding.container,
                        dragAndDropListener = this,
                        context = this
                    ).also { newAdapter ->
                        binding.gridView.layoutManager = GridLayoutManager(this, columnsCount)
                        binding.gridView.adapter = newAdapter

                        binding.finalImage.setImage(ImageSource.bitmap(state.croppedBitmap))
                    }
                } else {
                    // Same adapter with a new puzzle: the whole grid is rebound rather than only
                    // the changed items.
                    adapter.puzzle = state
                    adapter.notifyDataSetChanged()
                }
            }

            // Runs for every rendered state whose puzzle is solved. The tooltip's dismiss listener
            // is set before the tooltip is shown, so closing it leads to the one-more tooltip.
            if (state.isSolved) {
                PuzzleAnimations.playSolveSequence(
                    puzzleView = binding.gridView,
                    finalView = binding.finalImage,
                    celebratingView = binding.celebrating,
                    onCompleted = {
                        celebrationTooltip.setOnDismissListener {
                            showOneMoreTooltip(viewState.challengeMode)
                        }

                        binding.gridView.postDelayed(
                            {
                                // Posted on gridView, so it runs on the main thread renderDelay
                                // milliseconds after the animation completes.
                                celebrationTooltip.show(
                                    binding.celebrationTooltipAnchor,
                                    viewState.elapsedTime,
                                    viewState.challengeMode
                                )
                            }, renderDelay
                        )
                    }
                )
            }
        } else {
            // No puzzle: detaches the adapter and layout manager and resets the animated views, so
            // the next puzzle starts from a clean grid.
            gridAdapter = null
            binding.gridView.layoutManager = null
            binding.gridView.adapter = null

            PuzzleAnimations.resetPuzzleViews(
                puzzleView = binding.gridView,
                finalView = binding.finalImage
            )
        }

        // With no puzzle, the spinner takes the container's place; the four toolbar buttons below
        // follow the container's visibility.
        binding.spinner.visibility = if (viewState.hasNoPuzzle) {
            VISIBLE
        } else {
            INVISIBLE
        }

        binding.container.visibility = if (viewState.hasNoPuzzle) {
            INVISIBLE
        } else {
            VISIBLE
        }

        binding.bottomToolbar
            .findViewById<View>(R.id.menuid_puzzle_share)
            .also {
                // Share is visible whenever a puzzle exists, but enabled only once it is solved; a
                // null puzzle gives false.
                it.isEnabled = viewState.puzzle?.isSolved == true
            }
            .also {
                it.visibility = if (viewState.hasNoPuzzle) {
                    INVISIBLE
                } else {
                    VISIBLE
                }
            }

        binding.bottomToolbar
            .findViewById<View>(R.id.menuid_puzzle_challenge_friend)
            .also {
                it.visibility = if (viewState.hasNoPuzzle) {
                    INVISIBLE
                } else {
                    VISIBLE
                }
            }

        binding.bottomToolbar
            .findViewById<View>(R.id.menuid_puzzle_one_more_selected)
            .also {
                it.visibility = if (viewState.hasNoPuzzle) {
                    INVISIBLE
                } else {
                    VISIBLE
                }
            }

        binding.bottomToolbar
            .findViewById<View>(R.id.menuid_puzzle_one_more_random)
            .also {
                it.visibility = if (viewState.hasNoPuzzle) {
                    INVISIBLE
                } else {
                    VISIBLE
                }
            }

        // Stored before invalidateOptionsMenu, which leads to onPrepareOptionsMenu reading it.
        helpEnabled = viewState.helpEnabled

        invalidateOptionsMenu()
    }

    /**
     * Handles one-off effects; each branch shows UI, starts another screen, or closes the
     * activity.
     */
    private fun renderEvent(event: Effect) {
        when (event) {
            is Effect.PuzzleCreatedEffect -> {
                showNewPuzzleTooltip()
            }
            is Effect.ChallengeAcceptedEffect -> {
                showNewChallengeTooltip()
            }
            is Effect.SendShareIntent -> {
                startActivity(event.intent)
            }
            is Effect.ShowCloseWarningEffect -> {
                showCloseWarning()
            }
            is Effect.CloseEffect -> {
                finish()
            }
            is Effect.ShowOfflineErrorEffect -> {
                AppLogger.info(TAG) { "Network Error!" }
                // The spinner is hidden directly here rather than waiting for a new state.
                hideProgress()
                showNetworkError()
            }
            is Effect.ShowServiceErrorEffect -> {
                AppLogger.info(TAG) { "Challenge key not valid!" }
                hideProgress()
                // These buttons stay hidden only until the next renderViewState resets their
                // visibility from the state.
                hideShareButtons()
                showInvalidKeyDialog()
            }
            is Effect.GenericError -> {
                AppLogger.error(
                    TAG,
                    { "Error!" },
                    event.throwable
                )
                hideProgress()
                showGenericError()

                // Besides the log entry, the throwable is also recorded as a non-fatal error.
                NonFatalError.create(TAG).recordException(event.throwable)
            }
            is Effect.ChallengeSharedEffect -> {
                showPreparingContent()
            }
            is Effect.ShareChallenge -> {
                openPuzzleChallenge(event.key)
            }
            is Effect.ShareAppEffect -> {
                showCelebrationScreen()
            }
            is Effect.DownloadPicture -> {
                bitmapSourceFor(event.bitmapSource)
            }
        }
    }

    /**
     * Does nothing unless bitmap saving is enabled in the customization. The insert runs on the io
     * scheduler, its result is ignored, and errors are only logged.
     */
    private fun bitmapSourceFor(puzzleBitmap: PuzzleSource) {
        if (ServiceProvider.getCustomization().isPuzzleBitmapSavingEnabled) {
            PuzzleBitmapInserter(puzzleBitmap)
                .insertCurrent()
                .subscribeOn(Schedulers.io())
                .subscribe(
                    RxUtils.NO_OP,
                    RxUtils.LOG_ERROR
                )
        }
    }

    private fun showCelebrationScreen() {
        ServiceProvider.getInviteController(this).shareApp(false, ExtraValue.DYNAMIC_LINK_SOURCE_PUZZLE_CELEBRATION)
    }

    private fun openPuzzleChallenge(puzzleKey: String) {
        ServiceProvider.getPuzzleChallengeController(this).shareChallenge(puzzleKey)
    }

    /**
     * Choosing close finishes the activity; choosing play sends Stop, the same action as the
     * random one-more menu item.
     */
    private fun showInvalidKeyDialog() {
        ServiceProvider.getDisplayManager().showQuestionDialog(
            this,
            getString(R.string.puzzle_challenge_key_not_valid_title),
            getString(R.string.puzzle_challenge_key_not_valid_message),

            getString(R.string.puzzle_challenge_key_not_valid_option_close),
            { closeActivity(this) },

            getString(R.string.puzzle_challenge_key_not_valid_option_play),
            { requestNewRandomPuzzle(this) }
        )
    }

    private fun closeActivity(context: PuzzleActivity) {
        context.finish()
    }

    private fun requestNewRandomPuzzle(context: PuzzleActivity) {
        context.intents.onNext(PuzzleAction.Stop)
    }

    /**
     * Keep playing calls the empty keepPlaying, so that choice sends nothing. Choosing close sends
     * Cancel and leaves finishing to the view model.
     */
    private fun showCloseWarning() {
        ServiceProvider.getDisplayManager().showQuestionDialog(
            this,
            null,
            getString(R.string.puzzle_close_warning_message),
            getString(R.string.puzzle_close_warning_option_keep_playing),
            ::keepPlaying,
            getString(R.string.puzzle_close_warning_option_close),
            { confirmClose(this) }
        )
    }

    private fun confirmClose(context: PuzzleActivity) {
        context.intents.onNext(PuzzleAction.Cancel)
    }

    private fun keepPlaying() {
    }

    private fun showGenericError() {
        showErrorMessage("common_something_went_wrong_please_try_again")
    }

    /**
     * The argument is a storage key, not display text: it is looked up in controller.storage and
     * shown as a toast. showPreparingContent uses it too.
     */
    private fun showErrorMessage(message: String) {
        ToastNotifier.getInstance().showMessage(controller.storage.getString(message))
    }

    private fun showNetworkError() {
        showErrorMessage("common_error_service_unreachable")
    }

    /**
     * Opens the picker for a single picture, finishing on the first selection; the chosen id
     * returns through pickerLauncher. The title supplier ignores its page index and always returns
     * the same resolved title.
     */
    private fun openPhotoPicker() {
        val pickerIntent = Intent(this@PuzzleActivity, AndroidPickItemsFromSource::class.java)
        val pickerTitle = controller.storage.getString("puzzle_photo_picker_title")
        val pickerHintMessage = controller.storage.getString("puzzle_photo_picker_hint_message")

        pickerIntent.putExtra(
            "AndroidPickItemsFromSource_refreshableId",
            ServiceProvider.getGalleryRefreshable().id
        )

        val config = AndroidPickItemsFromSource.Config().apply {
            isSingleItem = true
            triggerDoneActionUponSelection = true
            mediaTypeFilter = "picture"
            pageTitleSupplier = SerializableFunction<Int, String> { pickerTitle }
            hintMessage = pickerHintMessage
        }

        pickerIntent.putExtra(
            "AndroidPickItemsFromSourcerequestConfiguration",
            config
        )

        pickerLauncher.launch(pickerIntent)
    }

    private fun showPreparingContent() {
        showErrorMessage("common_preparing_content")
    }

    private fun showNewChallengeTooltip() {
        TooltipManager.showTooltip(
            this,
            binding.gridView,
            getString(R.string.puzzle_tooltip_new_challenge),
            Tooltip.Gravity.BOTTOM,
            Tooltip.ClosePolicy.g
        )
    }

    private fun showNewPuzzleTooltip() {
        TooltipManager.showTooltip(
            this,
            binding.gridView,
            getString(R.string.puzzle_tooltip_new_puzzle),
            Tooltip.Gravity.BOTTOM,
            Tooltip.ClosePolicy.g
        )
    }

    /**
     * Anchored on the random one-more button; the message depends on whether the finished puzzle
     * was a challenge.
     */
    private fun showOneMoreTooltip(runAsChallenge: Boolean) {
        val oneMoreMenuItemId = R.id.menuid_puzzle_one_more_random
        val oneMoreMessageId = if (runAsChallenge) {
            R.string.puzzle_tooltip_one_more_challenge
        } else {
            R.string.puzzle_tooltip_one_more
        }

        TooltipManager.showTooltip(
            this,
            binding.bottomToolbar.findViewById(oneMoreMenuItemId),
            getString(oneMoreMessageId),
            Tooltip.Gravity.TOP,
            Tooltip.ClosePolicy.g
        )
    }

    private fun hideProgress() {
        binding.spinner.visibility = INVISIBLE
    }

    private fun hideShareButtons() {
        binding.bottomToolbar.findViewById<View>(R.id.menuid_puzzle_share).visibility = INVISIBLE
        binding.bottomToolbar.findViewById<View>(R.id.menuid_puzzle_challenge_friend).visibility = INVISIBLE
    }

    /**
     * A string under CHALLENGE_KEY becomes InitializeWithMediaSet with that string, so "abc" gives
     * InitializeWithMediaSet("abc"). Missing extras or a missing key give Dismiss.
     */
    private fun parseIntentEvent(intent: Intent): PuzzleAction {
        return intent.extras?.getString(CHALLENGE_KEY, null)
            ?.let { PuzzleAction.InitializeWithMediaSet(it) }
            ?: PuzzleAction.Dismiss
    }

    /**
     * Error callback for the state stream. When it runs, that stream has already terminated, so
     * rendering stops; its label tells these reports apart from event errors.
     */
    internal object RenderStateErrorHandler {
        fun reportError(it: Throwable) {
            AppLogger.error(
                TAG,
                { "Error!" },
                it
            )
            NonFatalError
                .create(TAG, "render view state")
                .recordException(it)
        }
    }

    /**
     * Error callback for the effect stream. After it runs, no further effects are handled; its
     * label marks the report as an event failure.
     */
    internal object RenderEventErrorHandler {
        fun reportError(it: Throwable) {
            AppLogger.error(
                TAG,
                { "Error!" },
                it
            )
            NonFatalError
                .create(TAG, "render event")
                .recordException(it)
        }
    }

    companion object {
        /**
         * Extra name read by parseIntentEvent; it is public so callers can put the challenge value
         * into the launch intent.
         */
        const val CHALLENGE_KEY = "key"
        private const val TAG = "PuzzleActivity"
    }
}
