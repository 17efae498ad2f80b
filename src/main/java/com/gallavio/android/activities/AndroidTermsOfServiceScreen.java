/*
 * Shows the terms-of-service screen and records the user's acceptance. onCreate reads the optional
 * plan and signup flags from the intent, wires a TermsScreenController to this screen, and fills
 * the intro text, the checkbox and a sentence with clickable terms and privacy links. The Continue
 * button passes control to the presenter only when the checkbox is ticked. updateTermsOfUse, a
 * callback of the screen interface, runs AcceptTermsTask: it shows a progress message on the main
 * thread, accepts the terms in the background, and then either opens subscription checkout for a
 * chosen plan or asks the presenter to check acceptance. resultCode carries the progress status
 * from onPreExecute to dispatchPendingResult.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.FirstSyncStateUpdater;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.sapi.SAPIException;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.display.ScreenNavigator;
import app.display.TermsOfUseScreen;
import app.factory.ServiceProvider;
import app.factory.TextLinkUtils;
import app.localization.MessageResolver;
import app.ui.font.FontUtils;

public class AndroidTermsOfServiceScreen extends ScreenBasicFragmentActivity implements TermsOfUseScreen {

    private static final String TAG_LOG = "AndroidTermsOfServiceScreen";
    private boolean signupOnAccept;
    private Controller controller;
    private Customization customization;
    private SkipWelcomeScreenCustomization skipWelcomeScreen;
    private TermsScreenController termsPresenter;
    private ScreenNavigator navigator;
    /**
     * Holds the status returned when the progress message is shown; -1 means nothing is pending,
     * and dispatchPendingResult resets it to -1 after using it.
     */
    private int resultCode = -1;
    /**
     * Bundle.getString yields null for a missing key, so this empty default survives only when the
     * intent has no extras at all.
     */
    private String plan = "";

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void goToNextScreen() {
        // The startup flow decides the destination; finish() then takes this screen off the back
        // stack.
        final Intent intent = ServiceProvider.createStartupFlow(true, getApplicationContext()).apply(getApplicationContext());

        ServiceProvider.createActivityTracker().start(this, intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        // During a signup flow, Back sends the user toward onboarding instead of just closing this
        // activity.
        if (signupOnAccept) {
            exitToOnboarding();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            plan = getIntent().getExtras().getString("plan");
            signupOnAccept = getIntent().getBooleanExtra("signup_on_accept", false);
        }

        // Instantiate controller and context
        AppInitializer appInitializer = AppInitializer.getInstance();
        customization = appInitializer.getStorage();
        controller = appInitializer.getController();
        skipWelcomeScreen = controller.getSkipWelcomeScreenCustomization();
        // This local variable shadows the field for the rest of onCreate; both come from
        // getController().
        Controller controller = appInitializer.getController();
        navigator = controller.getConnectionProvider();
        MessageResolver messageResolver = controller.getStorage();

        // Instantiate a TermsScreenController that manages the connections
        // between View and Model of the current screen
        termsPresenter = new TermsScreenController(controller, ServiceProvider.createTermsRepository(getApplicationContext()));

        // Set the content view
        setContentView(R.layout.acttermsofservice);
        String title = messageResolver.getString("common_lblTermsAndConditions");
        // setContentView must already have run, because setupViews finds its views in the inflated
        // layout.
        termsPresenter.setScreen(this, title);
        setupViews();
    }

    private void exitToOnboarding() {
        navigator.showScreen(AndroidTermsOfServiceScreen.this);
        // Onboarding is opened only when skipping the welcome screen is turned off; otherwise the
        // navigator only shows this screen.
        if (!skipWelcomeScreen.isSkipWelcomeScreenEnabled()) {
            navigator.goToScreen(Controller.ScreenID.ONBOARDING_SCREEN_ID);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter is null only if onCreate did not get far enough to create it.
        if (termsPresenter != null) {
            termsPresenter.onPause();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Apply the custom font to the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        FontUtils.applyToToolbar(toolbar, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (termsPresenter != null) {
            termsPresenter.onEvent(AndroidTermsOfServiceScreen.this);
        }
    }

    @Override
    public void updateTermsOfUse() {
        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        AcceptTermsTask t = new AcceptTermsTask();
        t.execute();
    }

    private class AcceptTermsTask extends AsyncTask<Void, Void, Throwable> {

        @Override
        protected Throwable doInBackground(Void... voids) {
            Throwable t = null;
            try {
                // The cause of a failure is kept when present; otherwise the throwable itself is kept.
                ServiceProvider.createTermsRepository(getApplicationContext()).acceptTermsAndConditions().blockingAwait();
            } catch (Throwable e) {
                t = e.getCause() != null ? e.getCause() : e;
            }

            // Once the Terms have been accepted, update the first sync flag
            if (t == null) {
                // The first-sync flag is updated only after a successful acceptance, still on the
                // background thread.
                new FirstSyncStateUpdater(getApplicationContext(), customization).updateFirstSyncFlag();
            }

            return t;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            if (throwable != null) {
                Logger.errorWithCause(TAG_LOG, () ->
                        "Error accepting terms and conditions", throwable);

                // The pending progress status is dispatched first, so the progress indication is
                // handled before any error message.
                dispatchPendingResult();

                // PAPI-0001 CBK-0001 errors are not shown to the user
                boolean isAgeError = false;
                // For example, a SAPIException with code PAPI-0001 and data CBK-0001 shows no
                // message, while the same code with any other data still shows the generic error.
                if (throwable instanceof SAPIException) {
                    SAPIException sapiException = (SAPIException) throwable;
                    isAgeError = ("PAPI-0001".equals(sapiException.getCode()) &&
                            "CBK-0001".equals(sapiException.getData()));
                }

                if (!isAgeError) {
                    String cause = ServiceProvider.getSettings().getString("terms_and_conditions_error_accepting_terms");
                    ServiceProvider.getNetworkStack().showMessage(AndroidTermsOfServiceScreen.this, cause);
                }
            } else {
                // For example, plan "gold" leads to the subscription checkout screen, while an
                // empty plan or "notSpecifiedPlan" falls through to checkTermsAccepted.
                if (!StringUtil.isBlank(plan) && !plan.equals("notSpecifiedPlan")) {
                    // If there is an added plan, go to checkout
                    Bundle bundle = new Bundle();
                    bundle.putString("plan", plan);
                    navigator.showScreen(AndroidTermsOfServiceScreen.this);
                    // The chosen plan is passed to the subscription screen in a bundle, together
                    // with the "postTAndC" tag.
                    navigator.startClassScreen(
                            navigator.getScreenClass(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID),
                            "postTAndC",
                            null,
                            bundle);
                } else {
                    // Else simply go to next screen
                    termsPresenter.checkTermsAccepted();
                }
                // Runs after either success branch has navigated.
                dispatchPendingResult();
                super.onPostExecute(throwable);
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so resultCode is set
            // before either outcome can dispatch it.
            String message = controller.getStorage().getString("logging_in_message");
            showProgressMessage(message);
            super.onPreExecute();
        }

        private void showProgressMessage(String message) {
            resultCode = navigator.getStatusCode(AndroidTermsOfServiceScreen.this, message);
        }

        private void dispatchPendingResult() {
            // The -1 check together with the reset stops the same status from being dispatched
            // twice.
            if (resultCode != -1) {
                navigator.startActivityForResult(AndroidTermsOfServiceScreen.this, resultCode);
                resultCode = -1;
            }
        }
    }

    private void acceptTerms() {
        termsPresenter.onTermsChecked(signupOnAccept);
    }

    private void setupViews() {
        final MessageResolver messageResolver = Controller.getInstance().getStorage();
        String introText = messageResolver.getString("terms_of_service_intro_text");
        TextView textView = findViewById(R.id.terms_and_conditions_intro_text);
        textView.setText(introText);

        String actionText = messageResolver.getString("terms_of_service_check");
        final CheckBox checkBox = findViewById(R.id.terms_and_conditions_intro_checkbox);
        checkBox.setText(actionText);

        String showMoreText = messageResolver.getString("terms_of_service_secondary_text");
        String termsOfService = messageResolver.getString("terms_of_service_terms_of_service");
        String privacy = messageResolver.getString("terms_of_service_privacy");
        // Both placeholders are replaced with the localized link words; for example, "Read
        // ${TERMS_OF_SERVICE} and ${PRIVACY}" becomes the sentence in which those two words will
        // be clickable.
        showMoreText = StringUtil.replaceAllOccurrences(showMoreText, "${TERMS_OF_SERVICE}", termsOfService);
        String originalText = StringUtil.replaceAllOccurrences(showMoreText, "${PRIVACY}", privacy);
        final String termsUrl = customization.getTermsAndConditionsUrl();
        final String privacyUrl = customization.getPrivacyPolicyUrl();

        // createClickableText makes the terms word clickable, and addClickableSpan then adds a
        // second span on the privacy word of the same text.
        TextLinkUtils.setSpannableText((TextView) findViewById(R.id.terms_and_conditions_show_more),
                TextLinkUtils.addClickableSpan(
                        TextLinkUtils.createClickableText(originalText, termsOfService, () -> openTermsLink(termsUrl)),
                        originalText, privacy, () -> openPrivacyLink(privacyUrl)));
        Button acceptTerms = this.findViewById(R.id.terms_and_conditions_intro_continue);
        acceptTerms.setOnClickListener((view) -> onContinueClicked(checkBox, view));
    }

    /**
     * Load an URL link regarding the terms and conditions
     */
    private void openTermsLink(String url) {
        openUrl(url);
    }

    /**
     * Load an URL link regarding the privacy policy
     */
    private void openPrivacyLink(String url) {
        openUrl(url);
    }

    /**
     * Continue button clicked
     *
     * @param checkBox a reference to the check-box
     */
    private void onContinueClicked(CheckBox checkBox, View view) {
        // Acceptance goes through the presenter with the signup flag; an unticked box only shows
        // the error message.
        if (checkBox.isChecked()) {
            acceptTerms();
        } else {
            // Inform the user about the terms of service check
            ErrorNotifier.showErrorKey("terms_of_service_check_to_continue");
        }
    }

    /**
     * Open an URL (both privacy and terms use the same implementation).
     *
     * @param url the URL to be opened
     */
    private void openUrl(String url) {
        // ACTION_VIEW lets the system choose the app that opens the terms or privacy URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
