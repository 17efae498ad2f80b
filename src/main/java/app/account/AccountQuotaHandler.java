/*
 * Keeps the account's storage quota from the media API in step with a cached copy in the
 * configuration. observeQuota fetches the quota and, on success, writes it into the configuration
 * and pushes it to the shared QuotaNotifier stream. getLocalQuota rebuilds a quota object from the
 * cached values. resetQuota marks those values as unknown with -1.
 */
package app.account;

import app.media.MediaApi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.media.model.AccountQuota;

import io.reactivex.rxjava3.core.Single;

public class AccountQuotaHandler {

    private final MediaApi accountService;
    private final Configuration configuration;

    public AccountQuotaHandler(MediaApi accountService, Configuration configuration) {
        this.accountService = accountService;
        this.configuration = configuration;
    }

    private Single<AccountQuota> getQuotaObservable() {
        return accountService.getAccountQuota();
    }

    public AccountQuota getLocalQuota() {
        return new AccountQuota(
                configuration.getOldSpaceQuota(),
                configuration.getOldSpaceUsed(),
                configuration.getOldSpaceSoftDelete(),
                configuration.isOldSpaceUnlimited());
    }

    public Single<AccountQuota> observeQuota() {
        // applyQuota runs only on success, so a failed fetch leaves the cached values and the
        // notifier untouched.
        return getQuotaObservable().doOnSuccess(this::applyQuota);
    }

    public void resetQuota() {
        configuration.setOldSpaceQuota(-1);
        configuration.setOldSpaceSoftDelete(-1);
        configuration.setOldSpaceUsed(-1);
        configuration.setOldSpaceUnlimited(false);
        configuration.notifyChanged();
    }

    public void applyQuota(AccountQuota accountQuota) {
        configuration.setOldSpaceQuota(
                (null != accountQuota.getQuota()) ? accountQuota.getQuota() : -1);
        configuration.setOldSpaceSoftDelete(accountQuota.getSoftdeleted());
        configuration.setOldSpaceUsed(accountQuota.getUsed());
        configuration.setOldSpaceUnlimited(accountQuota.isUnlimited());
        configuration.notifyChanged();
        QuotaNotifier.getInstance().publishQuota(accountQuota);
    }
}
