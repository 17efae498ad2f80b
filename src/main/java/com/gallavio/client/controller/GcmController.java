/*
 * Handles push messages and registers the device's push token. handlePush drops a message whose
 * userId names a different user than the current profile and otherwise runs the handler built from
 * the message map. register first clears the stored token, then fetches a fresh one, sends it with
 * the device id to the profile repository on the io scheduler, and stores it in the configuration
 * only after that server call completes.
 */
package com.gallavio.client.controller;

import app.dialog.PlatformLocator;
import app.network.ProviderFactory;
import app.push.PushHandlerFactory;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.google.android.gms.tasks.Task;
import data.profile.ProfileRepository;
import data.profile.ProfileRepositoryImpl;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles push notifications recieved from the google messaging service
 */
public class GcmController {

    protected static Task<String> getTokenTask() {
        return PlatformLocator.getPushToken().getToken();
    }

    public static void handlePush(@NotNull Map<String, ?> map) {
        Logger.info("GCMController", () -> describeMessage(map));

        // A userId value that is not a String makes this cast throw.
        String id = (String) map.get("userId");
        if (!isForCurrentUser(id)) {
            Logger.debugWith("GCMController", () -> otherUserMessage());
            return;
        }

        // run is called directly, on the thread that delivered the push.
        PushHandlerFactory.createHandler(map).run();
    }

    private static boolean isForCurrentUser(String id) {
        // A message with no userId is accepted as if it were for the current user.
        if (id == null) {
            Logger.debugWith("GCMController", () -> noRecipientMessage());
            // we got a message without a recipient, assuming it's ok:
            return true;
        }

        return id.equals(Controller.getInstance().getProfileHelper().getUserId());
    }

    private static String describeMessage(Map map) {
        return "Handling push message with map " + map;
    }

    private static String otherUserMessage() {
        return "The message is for another user, discarding it";
    }

    private static String noRecipientMessage() {
        return "we got a message without a recipient, assuming it's ok.";
    }

    private static String savingTokenMessage() {
        return "Saving token to config ";
    }

    private static void saveAndNotify(String token) throws Throwable {
        saveToken(token);
    }

    private static void sendToken(ProfileRepository repo, String token) {
    	// Errors from the update are logged through RxUtils.logError and leave the stored token
    	// cleared.
    	repo.updateDeviceToken(Controller.getInstance().getConfiguration().loadDeviceId(), token)
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> saveAndNotify(token), RxUtils.logError);
    }

    private static String tokenErrorMessage() {
        return "Unable to retrieve GCM token";
    }

    protected static void clearToken() {
        saveToken(null);
    }

    private static void saveToken(String token) {
        Logger.debugWith("GCMController", () -> savingTokenMessage());
        Controller.getInstance().getConfiguration().setGoogleCloudMessagingToken(token);
    }

    public static void register() {
        registerWith(new ProfileRepositoryImpl(ProviderFactory.getDefaultClientProvider()));
    }
    
    protected static void registerWith(ProfileRepository repo) {
        // Clearing first means a registration that never completes leaves no old token in the
        // configuration.
        clearToken();

        // The catch covers only exceptions thrown while obtaining the task or adding the listener;
        // a task that fails later has no failure listener here, so nothing is logged.
        try {
            getTokenTask()
                    .addOnSuccessListener(token -> sendToken(repo, token));
        } catch (Exception e) {
            Logger.info("GCMController", () -> tokenErrorMessage());
        }
    }

}
