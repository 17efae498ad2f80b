/*
 * Holds the latest account quota for the whole process in a BehaviorSubject, so each new
 * subscriber first gets the last published value and then every later one. It also derives a
 * stream of the remaining free space.
 */
package app.account;

import com.gallavio.media.model.AccountQuota;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class QuotaNotifier {

    static final QuotaNotifier instance = new QuotaNotifier();
    final BehaviorSubject<AccountQuota> quotaSubject = BehaviorSubject.create();

    private QuotaNotifier() {}

    public static synchronized QuotaNotifier getInstance() {
        return instance;
    }

    public Observable<AccountQuota> getQuotaStream() {
        return quotaSubject;
    }

    public Observable<Long> getAvailableSpaceStream() {
        return getQuotaStream().map(QuotaNotifier::computeAvailableSpace);
    }

    /**
     * For example, quota 100 with 30 used gives 70. An unlimited account gives Long.MAX_VALUE, and
     * a null quota gives -1.
     */
    private static Long computeAvailableSpace(AccountQuota o) throws Throwable {
        if (o.isUnlimited()) {
            return Long.MAX_VALUE;
        }
        if (o.getQuota() != null) {
            return o.getQuota() - o.getUsed();
        }
        return -1L;
    }

    public void publishQuota(AccountQuota accountQuota) {
        quotaSubject.onNext(accountQuota);
    }
}
