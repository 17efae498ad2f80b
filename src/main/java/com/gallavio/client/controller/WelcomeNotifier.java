package com.gallavio.client.controller;

import com.gallavio.util.StringUtil;

/**
 * Deferred action that shows the customer external service notification once a non-blank home URL is configured.
 */
public class WelcomeNotifier extends DeferredAction {

    public WelcomeNotifier(Controller controller) {
        super(controller, new DeferredAction.RunnableAction(() -> refreshHomeScreen(controller)));
    }

    private static void refreshHomeScreen(Controller controller) {
        controller.getNotificationController().showCustomerExternalServiceNotification();
    }

    @Override
    public boolean isReady() {
        return !StringUtil.isBlank(controller.getCustomization().getHomeUrl());
    }

}
