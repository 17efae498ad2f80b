/*
 * Shows a four-page onboarding carousel that scrolls by itself, plus two sign-in buttons, all
 * driven by an OnboardingViewModel. onCreate builds the drawables, the intents subject and the
 * view model. It then subscribes on the main thread to view states, which rebuild the carousel and
 * buttons, and to one-shot effects, which navigate, open activities, show account dialogs or close
 * the screen. Button clicks and a view-model callback push SignInFlow values into the intents
 * subject that the view model consumes. A timer advances the carousel every three seconds and
 * touching a page pauses it until release. onDestroy completes the intents, stops the timer and
 * disposes every other subscription.
 */
package com.gallavio.android.activities.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.display.BaseScreen
import app.display.ScreenNavigator
import app.factory.ServiceProvider
import app.localization.MessageResolver
import app.ui.binding.OnboardingBinding
import com.jakewharton.rxbinding4.view.clicks
import app.viewmodel.ViewModelFactories
import com.ethiotelecom.androidsync.R
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.AutologoutWarningDisplayer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.EasterEggHandler
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.ui.common.BasicFragmentActivity
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError
import com.gallavio.util.RxUtils
import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import onboarding.OnboardingAssetsDrawables
import onboarding.OnboardingViewModel
import onboarding.OnboardingViewModel.Highlights
import onboarding.OnboardingViewModel.OnboardingEffect
import onboarding.OnboardingViewState
import onboarding.SignInButton
import onboarding.SignInFlow
import java.util.concurrent.TimeUnit

/**
 * Onboarding screen, comprised of a carousel that highlights some of the app most important features.
 */
class OnboardingActivity : BasicFragmentActivity(), BaseScreen {

    /**
     * Holds the state, effect and button-click subscriptions, all released together in onDestroy;
     * the carousel timer is kept apart in carouselTimer.
     */
    private val disposables = CompositeDisposable()
    /**
     * Resolved through appInitializer only on first use, so declaring it above appInitializer is
     * harmless.
     */
    private val displayManager: ScreenNavigator by lazy {
        appInitializer.mainConfig
    }
    private val localization: MessageResolver by lazy {
        appInitializer.localization
    }
    private val controller: Controller by lazy {
        appInitializer.controller
    }
    private val appInitializer: AppInitializer by lazy {
        AppInitializer.getInstance()
    }

    override fun getScreenId() = Controller.ScreenID.ONBOARDING_SCREEN_ID

    /**
     * The activity serves as its own UI screen, which the carousel pages hand to
     * EasterEggHandler.create.
     */
    override fun getUiScreen() = this

    /**
     * Created in onCreate, so pushing into it earlier throws UninitializedPropertyAccessException;
     * it is completed in onDestroy.
     */
    @VisibleForTesting
    internal lateinit var intents: PublishSubject<SignInFlow>

    private lateinit var viewModel: OnboardingViewModel
    private lateinit var assetsDrawables: OnboardingAssetsDrawables
    private lateinit var binding: OnboardingBinding

    /**
     * Called by the factory only when the provider has no stored OnboardingViewModel for this
     * activity, so assetsDrawables must already be set.
     */
    private fun createViewModel(): OnboardingViewModel {
        return ServiceProvider.createOnboardingViewModel(assetsDrawables)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = OnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before the ViewModelProviders call, whose factory lambda reads assetsDrawables.
        assetsDrawables = OnboardingAssetsDrawables(
            introResId = R.drawable.onboarding_carousel_intro,
            flashbackResId = R.drawable.onboarding_carousel_flashback,
            searchResId = R.drawable.onboarding_carousel_search,
            potdResId = R.drawable.onboarding_carousel_potd
        )

        // Each onCreate makes a new subject, while the provider can return a retained view model
        // that then receives this new stream.
        intents = PublishSubject.create()
        viewModel = ViewModelProviders.of(this, ViewModelFactories.viewModelFactory {
            createViewModel()
        }).get(OnboardingViewModel::class.java)

        // distinctUntilChanged drops a state equal to the previous one, so an unchanged state does
        // not rebuild the carousel or restart the timer.
        disposables.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ state: OnboardingViewState ->
                    renderState(state)
                }, { throwable ->
                    Logger.errorWithCause(TAG, { "Error!" }, throwable)
                    // After onError the subscription ends, so no later states are rendered; the
                    // failure is only logged and recorded.
                    NonFatalError.create(TAG, "render view state").recordException(throwable)
                })
        )
        // Effects are not de-duplicated, so two equal effects in a row are both handled.
        disposables.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event: OnboardingEffect ->
                    renderEvent(event)
                }, { throwable ->
                    Logger.errorWithCause(TAG, { "Error!" }, throwable)
                    NonFatalError.create(TAG, "render event").recordException(throwable)
                })
        )

        // Whenever the view model invokes this callback, SignInFlow.LoginFlow enters the same
        // subject as the button clicks.
        viewModel.processIntents(intents) {
            intents.onNext(SignInFlow.LoginFlow)
        }
    }

    /**
     * Null parts are skipped, so a state updates only what it carries; each non-null highlights
     * builds a new adapter and restarts auto-scroll.
     */
    private fun renderState(state: OnboardingViewState) {
        state.highlights?.let {
            setupCarousel(highlights = it)
        }
        state.signInPrimaryButton?.let {
            setupSignInPrimaryButton(button = it)
        }
        state.signInSecondaryButton?.let {
            setupSignInSecondaryButton(button = it)
        }
    }

    /**
     * The timer must be stopped separately because it is not in disposables; completing intents
     * ends the stream given to the view model.
     */
    override fun onDestroy() {
        super.onDestroy()
        intents.onComplete()
        stopAutoScroll()
        RxUtils.disposeAndNull(disposables)
    }

    private fun renderEvent(event: OnboardingEffect) {
        when (event) {
            is OnboardingEffect.GenericError -> {
                // Shows the user message first, then logs and records the throwable carried by the
                // effect.
                showGenericError()
                Logger.errorWithCause(TAG, { "Error!" }, event.throwable)
                NonFatalError.create(TAG).recordException(event.throwable)
            }

            is OnboardingEffect.ShowScreen ->
                displayManager.replaceScreen(event.screenId, event.params)

            is OnboardingEffect.StartActivity -> {
                startActivity(event.intent)
            }

            is OnboardingEffect.AccountDisabled ->
                AutologoutWarningDisplayer.showUserDisabledDialog(controller, this)

            is OnboardingEffect.AccountDeleted ->
                AutologoutWarningDisplayer.showUserDeletedDialog(controller, this)

            is OnboardingEffect.NoEffect -> {
                // NoEffect closes the screen instead of doing nothing.
                finish()
            }
        }
    }

    /**
     * Visibility and label come from the state; a click sends SignInPrimaryButtonPressed to the
     * view model.
     */
    private fun setupSignInPrimaryButton(button: SignInButton) {
        with(binding.primaryActionButton) {
            isVisible = button.visible
            text = button.label

            disposables.add(
                this.clicks().subscribe {
                    intents.onNext(SignInFlow.SignInPrimaryButtonPressed)
                }
            )
        }
    }

    /**
     * Same as the primary button, but a click sends SignInFlow.OAuthFlow.
     */
    private fun setupSignInSecondaryButton(button: SignInButton) {
        with(binding.secondaryActionButton) {
            isVisible = button.visible
            text = button.label

            disposables.add(
                this.clicks().subscribe {
                    intents.onNext(SignInFlow.OAuthFlow)
                }
            )
        }
    }

    /**
     * ErrorNotifier receives a message key, not display text.
     */
    private fun showGenericError() {
        ErrorNotifier.showErrorKey("common_something_went_wrong_please_try_again")
    }

    /**
     * Null until the first startAutoScroll; kept out of disposables so it can be stopped and
     * restarted many times.
     */
    @VisibleForTesting
    internal var carouselTimer: Disposable? = null

    @VisibleForTesting
    internal fun startAutoScroll() {
        // Stopping first keeps at most one timer alive, since every touch release calls this
        // method again.
        stopAutoScroll()
        // The first tick comes three seconds after the call and runs on the main thread because it
        // moves the ViewPager; from page 2 the next is 3, and from page 3 it wraps to 0. map is
        // used only for its effect and the emitted value is discarded.
        carouselTimer = Observable.interval(3, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { _ ->
                val currentItem = binding.carouselView.currentItem
                val nextItem = if (currentItem == 3) 0 else currentItem + 1 // 3 is the index of the last carousel page
                binding.carouselView.setCurrentItem(nextItem, true)
            }
            .subscribe()
    }

    @VisibleForTesting
    internal fun stopAutoScroll() {
        // Leaves the field set; disposing an already disposed Disposable does nothing, so repeated
        // calls are harmless.
        carouselTimer?.dispose()
    }

    /**
     * Every call installs a new adapter, links the dots indicator to this pager and starts a fresh
     * timer.
     */
    private fun setupCarousel(highlights: Highlights) {
        with(binding.carouselView) {
            // With four pages, a limit of three keeps every page instantiated from any position,
            // so pages are not destroyed while paging.
            offscreenPageLimit = 3

            adapter = CarouselPagerAdapter(
                pager = this,
                highlights = highlights,
                activity = this@OnboardingActivity,
            )

            val indicator: BaseDotsIndicator = binding.dotsIndicatorLayout.root
            indicator.setViewPager(this)
        }

        startAutoScroll()
    }

    /**
     * Maps each of four fixed positions to a slide of highlights and uses the activity to pause
     * and resume auto-scroll.
     */
    class CarouselPagerAdapter(
        private val pager: ViewPager,
        private val highlights: Highlights,
        private val activity: OnboardingActivity,
    ) : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        override fun getCount(): Int {
            // Must match the four branches in instantiateItem and the wrap index 3 in
            // startAutoScroll.
            return 4
        }

        /**
         * The page key is the inflated view itself, as returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, item: Any) = view == item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without attaching, then added explicitly, since PagerAdapter expects
            // instantiateItem to add the page to the container.
            val layout = LayoutInflater.from(pager.context)
                .inflate(R.layout.fra_onboarding_carousel_page, container, false)
            container.addView(layout)

            // Each page shows one of the four description views and makes the rest INVISIBLE, so
            // they keep their layout space; 0 is intro, 1 flashSlide, 2 searchSlide, 3 potdSlide.
            when (position) {
                0 -> {
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_intro).isVisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_search).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_potd).isInvisible =
                        true
                    layout.findViewById<ImageView>(R.id.onboarding_carousel_image)
                        .setImageResource(highlights.introSlide.imageResId)
                    layout.findViewById<TextView>(R.id.onboarding_carousel_title).text =
                        highlights.introSlide.title
                }
                1 -> {
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_intro).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).isVisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_search).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_potd).isInvisible =
                        true
                    layout.findViewById<ImageView>(R.id.onboarding_carousel_image)
                        .setImageResource(highlights.flashSlide.imageResId)
                    layout.findViewById<TextView>(R.id.onboarding_carousel_title).text =
                        highlights.flashSlide.title
                }
                2 -> {
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_intro).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_search).isVisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_potd).isInvisible =
                        true
                    layout.findViewById<ImageView>(R.id.onboarding_carousel_image)
                        .setImageResource(highlights.searchSlide.imageResId)
                    layout.findViewById<TextView>(R.id.onboarding_carousel_title).text =
                        highlights.searchSlide.title
                }
                3 -> {
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_intro).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_flashback).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_search).isInvisible =
                        true
                    layout.findViewById<TextView>(R.id.onboarding_carousel_description_potd).isVisible =
                        true
                    layout.findViewById<ImageView>(R.id.onboarding_carousel_image)
                        .setImageResource(highlights.potdSlide.imageResId)
                    layout.findViewById<TextView>(R.id.onboarding_carousel_title).text =
                        highlights.potdSlide.title
                }
            }

            // attach easter egg listener to the root element of the carousel page
            val easterEggHandler = EasterEggHandler.create(activity.localization, activity.getUiScreen())
            // Each page gets its own handler, attached to the page's root view.
            easterEggHandler.attachEasterEggListener(layout)

            // Down and move events stop the timer; up or cancel restarts it, so scrolling resumes
            // three seconds after release.
            layout.setOnTouchListener { v: View, event: MotionEvent ->
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    // user released touch, resume auto-scrolling
                    activity.startAutoScroll()
                } else {
                    // user touched the screen, stop auto scrolling
                    activity.stopAutoScroll()
                }

                return@setOnTouchListener false // pass event to views underneath
            }

            return layout
        }

    }

    companion object {
        /**
         * Tag used for both log lines and recorded non-fatal errors.
         */
        private const val TAG = "OnboardingActivity"
    }
}
