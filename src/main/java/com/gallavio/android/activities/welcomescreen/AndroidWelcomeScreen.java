/*
 * Builds a fullscreen welcome screen. onCreate reads the shared controller state, inflates a
 * controls layout into a stub, installs the toolbar, and then fills a swipeable pager with dot
 * indicators and a logo. The order matters because setupPager calls setupLogo, which needs
 * welcomeState to be assigned already. Activity results are passed on to the inflated controls,
 * onPostCreate styles the toolbar, every focus change reapplies immersive fullscreen flags, and
 * each page selection logs one swipe analytics event.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.client.controller.ControllerState;

import welcome.WelcomeControls;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.DisplayUtils;
import com.gallavio.android.activities.BaseSyncActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LogoBinder;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import onboarding.OnboardingState;
import onboarding.WelcomePagerAdapter;
import toolbar.ToolbarStyler;
import tracking.AnalyticsTracker;

public class AndroidWelcomeScreen extends BaseSyncActivity {

    /**
     * Set only in setupControls and null before that, hence the null check in onActivityResult.
     */
    private WelcomeControls controls;
    private ControllerState welcomeState;

    private void setupPager() {

        // Decides whether the pages use a light background, which drives the shadow and the text
        // colour below.
        OnboardingState state = new OnboardingState(getApplicationContext());

        ViewPager viewPager = (ViewPager) findViewById(R.id.carousel_view);
        PagerAdapter adapter = new WelcomePagerAdapter(this, state);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new WelcomePageChangeListener());

        DotsIndicator dotsIndicator = (DotsIndicator) findViewById(R.id.welcome_screen_dots_layout);
        // Binds the dots to the pager so they follow its current page.
        dotsIndicator.setViewPager(viewPager);

        View shadowView = findViewById(R.id.welcome_screen_top_shadow);

        if(state.hasLightBackground()) {
            shadowView.setVisibility(View.VISIBLE);
        }

        // On light backgrounds the second action turns black with a white glow of 3 dp, converted
        // to pixels for this screen's density, so it stays readable. The lookup may return null,
        // so the view is styled only when it is found.
        if(state.hasLightBackground()) {
            TextView actionMore = (TextView) findViewById(R.id.welcomescreen_second_action);
            if(actionMore != null) {
                actionMore.setTextColor(Color.BLACK);
                actionMore.setShadowLayer(DisplayUtils.dipToPixels(3, this), 0, 0, Color.WHITE);
            }
        }

        setupLogo();
    }

    private void setupControls() {

        this.controls = WelcomeControls.create(this);

        // load the specific controls to the container
        ViewStub stub = (ViewStub) findViewById(R.id.welcome_screen_controls_stub);
        // The stub's layout must be set before inflate, and the controls then receive the inflated
        // view to wire it up.
        stub.setLayoutResource(controls.getLayoutResource());
        controls.onViewInflated(stub.inflate());
    }

    private void setupLogo() {

        final View logo = findViewById(R.id.welcome_screen_logo);
        // Relies on welcomeState, which onCreate assigns before setupPager runs.
        LogoBinder binder = LogoBinder.create(welcomeState, this);
        binder.bind(logo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(controls != null) {
            controls.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds the content, so this call
        // comes first.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.actwelcomescreen);

        this.welcomeState = Controller.getInstance().getControllerState();

        setupControls();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupPager();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);

        ToolbarStyler.style(toolbar, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Sticky immersive plus fullscreen hides the status bar, and the flags are set again on
        // every focus change, whether focus is gained or lost.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                  | View.SYSTEM_UI_FLAG_FULLSCREEN;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Static, so it holds no reference to the activity; only onPageSelected does any work.
     */
    private static class WelcomePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // track the analytics events of the views
            AnalyticsTracker.INSTANCE.trackEvent(Event.WELCOME_SCREEN_SWIPE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

}
