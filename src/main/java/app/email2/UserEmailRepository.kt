/*
 * Serves user email lists from a local store while refreshing them from a remote client. Update
 * requests on a PublishSubject become client fetches on the io scheduler, and each fetched list
 * goes to a relay that saves it to the store and feeds current subscribers. Reads emit the stored
 * list first and request a refresh, as do successful mutations, and the companion keeps one shared
 * instance.
 */
package app.email2

import com.gallavio.profile.model.Email
import com.jakewharton.rxrelay3.PublishRelay
import data.profile.EmailRepository as UserEmailClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

class UserEmailRepository private constructor(
    private val emailClient: UserEmailClient,
    private val emailStore: EmailStore
) : EmailRepository {

    private val updateSubject = PublishSubject.create<Unit>()

    private val emailStoreProxy = PublishRelay.create<List<Email>>()

    /**
     * Subscribed in the initializer, so the pipeline runs for the whole life of the instance.
     * onErrorComplete drops a failed fetch so that one error does not end the update stream.
     */
    private val disposables = CompositeDisposable().also { disposables ->
        disposables.add(emailStoreProxy.subscribe { emails -> emailStore.saveEmails(emails) })
        // Every update request fetches the emails from the client and pushes them into the store proxy
        disposables.add(
            updateSubject.observeOn(Schedulers.io())
                .flatMapMaybe { queryEmailsFromClient().onErrorComplete() }
                .subscribe(emailStoreProxy)
        )
    }

    private fun queryEmailsFromClient() = emailClient.listEmails()
    private fun getStoredEmails() = emailStore.get()


    private fun triggerRemoteUpdate() {
        updateSubject.onNext(Unit)
    }

    override fun saveEmail(address: String) =
        emailClient.getEmail(address).doOnSuccess { triggerRemoteUpdate() }

    /**
     * Emits the stored list, then only the next fetched list, then completes. If that fetch fails,
     * no second list follows and the stream stays open.
     */
    override fun getUserEmails(): Observable<List<Email>> =
        Observable.just(getStoredEmails())
            .doOnNext { triggerRemoteUpdate() }
            .concatWith(emailStoreProxy.firstElement())

    override fun observeUserEmails(): Observable<List<Email>> {
        return Observable.just(getStoredEmails())
            .doOnNext { triggerRemoteUpdate() }
            .concatWith(emailStoreProxy)
    }

    override fun confirmEmail(token: String) =
        emailClient.confirmEmail(token).doOnSuccess { triggerRemoteUpdate() }

    override fun sendValidationEmail() =
        emailClient.sendValidationEmail().doOnSuccess { triggerRemoteUpdate() }

    companion object {
        private var instance: UserEmailRepository? = null

        @JvmStatic
        fun getOrCreate(userEmailClient: UserEmailClient, userEmailStore: EmailStore): UserEmailRepository {
            synchronized(this) {
                if(instance == null)
                    instance = UserEmailRepository(userEmailClient, userEmailStore)

                return instance as UserEmailRepository
            }
        }
    }
}
