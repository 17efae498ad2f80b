package emailvalidation;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.HttpErrorNotifier;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.util.RxUtils;

/**
 * Asks for the user's e-mail when the server refuses a call because the mandatory e-mail is not
 * set: the e-mail request becomes pending, so the startup flow shows the e-mail request screen.
 */
public class EmailValidationPrompt {

    private final Configuration configuration;
    private final AndroidCustomization customization;
    private final HttpErrorNotifier notifier;

    public EmailValidationPrompt(Configuration configuration, AndroidCustomization customization,
                                 HttpErrorNotifier notifier) {
        this.configuration = configuration;
        this.customization = customization;
        this.notifier = notifier;
    }

    public void run() {
        notifier.errors()
                .filter(HttpErrorException::isMandatoryEMailNotSetError)
                .filter(error -> customization.isEmailRequestScreenEnabled())
                .subscribe(error -> requestEmail(), RxUtils.logError);
    }

    private void requestEmail() {
        configuration.setEmailRequestPending(true);
        configuration.notifyChanged();
    }
}
