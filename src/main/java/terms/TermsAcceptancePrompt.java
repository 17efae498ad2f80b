package terms;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.HttpErrorNotifier;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.util.RxUtils;

/**
 * Asks again for the terms and conditions when the server refuses a call because they are not
 * accepted: the stored acceptance is reset, so the startup flow shows the terms screen.
 */
public class TermsAcceptancePrompt {

    private final Configuration configuration;
    private final TermsRepository termsRepository;
    private final HttpErrorNotifier notifier;

    public TermsAcceptancePrompt(Configuration configuration, TermsRepository termsRepository,
                                 HttpErrorNotifier notifier) {
        this.configuration = configuration;
        this.termsRepository = termsRepository;
        this.notifier = notifier;
    }

    public void show() {
        notifier.errors()
                .filter(HttpErrorException::isMandatoryTermsAndConditionNotAcceptedError)
                .subscribe(error -> requestAcceptance(), RxUtils.logError);
    }

    private void requestAcceptance() {
        termsRepository.reset();
        configuration.notifyChanged();
    }
}
