/*
 * Drives the pending family-invite widget. The constructor sets its title, message and button
 * text, then adds an OK button that disables the widget and clears the pending invite token.
 * Accepting goes through createAction: its Runnable checks that the screen is visible, accepts the
 * invite on a background AsyncTask, and then replaces the buttons with a success or error message.
 * Declining, through createDismissAction or dismissInvite, clears the token and disables the
 * widget.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.JoinerController;
import com.gallavio.sapisync.SapiException;

import app.display.BaseScreen;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

public class FamilyInviteJoinerController extends AndroidJoinerViewController {

	protected BaseScreen screen;
	private final View view2;

	private FamilyInviteJoinerController(View view, BaseScreen screen) {
		super(view);

		this.screen = screen;
		// Kept so that the static helpers below and the accept Runnable can reach the widget's
		// view and its context.
		this.view2 = view;

		bindTexts();
		bindButton();
	}

	/**
	 * Adds the OK button again. onPostExecute calls this right after clearButtons, so the widget
	 * ends up holding that single button.
	 */
	static void refresh(FamilyInviteJoinerController controller) {
		controller.bindButton();
	}

	private void bindButton() {
		ViewGroup container = view2.findViewById(R.id.familyjoinerwidget_button_container);
		addButton(container, Controller.getInstance().getStorage().getString("dialog_ok"))
		.setOnClickListener((View v) -> onJoinClicked(v));
	}

	public static FamilyInviteJoinerController create(View view, BaseScreen screen) {
		return new FamilyInviteJoinerController(view, screen);
	}

	private void onJoinClicked(View v) {
		setEnabled(false);
		Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
	}

	private void onDeclineClicked() {
		Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
		setEnabled(false);
	}

	private void bindTexts() {
		setTitle(Controller.getInstance().getStorage().getString("family_invite_pending_join_question"));
		// The joiner dialog labels the accept button with the message and the decline button with the button text.
		setMessage(Controller.getInstance().getStorage().getString("family_invite_accept_invite"));
		setButtonText(Controller.getInstance().getStorage().getString("family_invite_decline_invite"));
	}

	static View getWidgetView(FamilyInviteJoinerController instance) {
		return instance.view2;
	}

	public BaseScreen getScreen() {
		return screen;
	}

	/**
	 * Declines the pending invite at once, as the decline button does; the token itself is not
	 * needed for that.
	 */
	public void dismissInvite(String token) {
		createDismissAction().run();
	}

	@Override
	protected Runnable createAction(String token) {
		// Built once per createAction call. An AsyncTask can be executed only once, so a second
		// run() of the returned Runnable throws IllegalStateException; a retry needs a new
		// createAction call.
		final AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] objects) {
				// The token is cleared only after acceptInvite succeeds. A SapiException gets
				// FamilyHelper's specific error text, and any other exception gets the generic
				// joining-family text.
				try {
					FamilyHelper.getInstance().acceptInvite((String)objects[0]);
					Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
				} catch (SapiException e) {
					return new JoinResult(false, FamilyHelper.getInstance().getJoiningFamilyErrorText(e));
				} catch (Exception e) {
					return new JoinResult(
					           false,
					           Controller
					           .getInstance()
					           .getStorage()
					           .getString("user_message_for_error__generic__joiningfamily")
					       );
				}

				return new JoinResult(
				           true,
				           Controller.getInstance().getStorage().getString("family_joined_family_message")
				       );
			}

			@Override
			protected void onPostExecute(Object result) {
				// The widget is cancelable only while the task runs: onPreExecute sets it and this
				// line clears it.
				setCancelable(false);
				JoinResult joinResult = (JoinResult)result;

				clearButtons();
				refresh(FamilyInviteJoinerController.this);
				setMessageType(joinResult.success ? JoinerController.MessageType.SUCCESS : JoinerController.MessageType.ERROR);
				setMessage(joinResult.message);

				if (joinResult.success) {
					Controller.getInstance().getConnectionProvider().showToast(Controller.getInstance().getStorage().getString("family_wall_importing_toast"));
				}
			}

			@Override
			protected void onPreExecute() {
				setCancelable(true);
			}

			class JoinResult {
				public final boolean success;
				public final String message;

				public JoinResult(boolean success, String message) {
					this.success = success;
					this.message = message;
				}
			}
		};

		return new Runnable() {

			private void trackAccept() {
				AnalyticsParams params = new AnalyticsParams();
				params.put(ExtraKey.ACTION, ExtraValue.FAMILY_ACCEPT);
				AnalyticsManager.monitor.track(Event.FAMILYHUB, params);
			}

			@Override
			public void run() {
				// When the widget sits in an Activity, that Activity is cast to BaseScreen and
				// passed to isScreenVisible along with the no-connection toast text. If that
				// returns false, the accept stops before starting the task or tracking; other
				// contexts skip the check.
				if (getWidgetView(FamilyInviteJoinerController.this).getContext() instanceof Activity) {
					String noConnectionToast = Controller.getInstance().getStorage().getString("no_connection_toast");
					if (!Controller.getInstance().getConnectionProvider().isScreenVisible((BaseScreen)getWidgetView(FamilyInviteJoinerController.this).getContext(), noConnectionToast)) {
						return;
					}
				}

				task.execute(new Object[] {
					token
				});

				// Tracks the accept right after starting the task, before its result is known.
				trackAccept();
			}
		};
	}

	@Override
	protected Runnable createDismissAction() {
		return () -> onDeclineClicked();
	}
}
