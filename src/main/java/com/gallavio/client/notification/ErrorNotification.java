package com.gallavio.client.notification;

import app.bus.Bus;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.localization.MessageResolver;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.util.bus.BusMessage;

/**
  * {@link BusMessage} used to notify an action error to the app.
  *
  */
public class ErrorNotification extends BusMessage {
    /**
     * message fills the ${ACTION} token of the generic error text. title is what the close dialog
     * shows.
     */
    private String message;
    private String title;
    private PersistenceType persistence;

    /**
     * Protected, so instances come from create or from subclasses.
     */
    protected ErrorNotification() { }

    /**
     * Shows the error dialog with a close button.
     *
     * @param messages the view's message resolver
     * @param currentScreen the current {@link BaseScreen} object
     * @return always false
     */
    private Boolean handleCloseClick(MessageResolver messages, BaseScreen currentScreen) {
       PlatformLocator.getDialogs().showNotice(
                currentScreen,
                null,
                getTitle(),
                messages.getString("close_button")
        );
        return false;
    }

    /**
     * Static factory method.
     * 
     * @param message the error message to display
     * @param title the error title to display
     * @param persistence the persistence type of the error
     */
    public static ErrorNotification create(String message, String title, PersistenceType persistence) {
        ErrorNotification notification = new ErrorNotification();
        notification.setMessage(message);
        notification.setTitle(title);
        notification.setPersistence(persistence);
        return notification;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Post the message to the bus.
     */
    public void post() {
        Bus.post(this);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPersistence(PersistenceType persistence) {
        this.persistence = persistence;
    }

    /**
     * Method to generate the error's Crouton content and add the appropriate filters.
     *
     * @param messages The message resolver for getting the message's strings
     * @return a {@link CroutonContent} object that represents the content of the error
     */
    public CroutonContent toCroutonContent(MessageResolver messages) {
        // The resolved generic string has its ${ACTION} token replaced by getMessage(). For
        // example, "Could not ${ACTION}" with message "upload photo" gives "Could not upload
        // photo". A null message makes String.replace throw NullPointerException.
        String errorString = "error_message_generic";
        String messageText = messages.getString(errorString).replace(
                "${ACTION}",
                getMessage()
        );
        CroutonContent content = new CroutonContent(messageText, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        // The primary filter opens the close dialog for the given screen. It passes on
        // handleCloseClick's result, which is always false.
        content.setPrimaryFilter((BaseScreen currentScreen) ->  handleCloseClick(messages, currentScreen));
        return content;
    }

    public enum PersistenceType {
        PERMANENT,
        TEMPORARY;
    }
}
