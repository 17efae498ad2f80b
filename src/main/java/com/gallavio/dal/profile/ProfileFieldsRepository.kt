package com.gallavio.dal.profile

import androidx.core.util.Supplier
import app.store.BaseStore
import com.gallavio.client.controller.Controller
import com.gallavio.profile.model.Field
import com.gallavio.util.Logger
import data.profile.ProfileRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * Implementation of [ProfileFieldsProvider] that reads/stores in local [BaseStore]
 * fetched from remote service [ProfileRepository]
 *
 * @property profileClient  profile remote service
 * @property store key-value store
 * @property maxAge max number of milliseconds since the fields was fetched to consider them fresh,
 *  otherwise network refresh
 * @property currentTimeProvider gives current time in milliseconds since January 1, 1970
 * @property isCredentialsCheckPending tells whether a credentials check is still pending
 */
internal class ProfileFieldsRepository(
    private val profileClient: ProfileRepository,
    private val store: BaseStore,
    private val maxAge: Long,
    private val currentTimeProvider: Supplier<Long>,
    private val isCredentialsCheckPending: Supplier<Boolean>
) : ProfileFieldsProvider {

    companion object {
        /**
         * 24 hours is 86,400,000 ms; this is the max age used by the two-argument constructor.
         */
        private val defaultMaxAge = TimeUnit.HOURS.toMillis(24)
        private const val KEY_PROFILE_FIELDS = "profile_fields"
        private const val KEY_PROFILE_FIELDS_LAST_UPDATE = "profile_fields_last_update"
        private const val LOG_TAG = "ProfileFieldsRepository"
    }

    /**
     * Wires the 24-hour max age, the system clock and the Controller configuration's
     * pending-credentials flag into the primary constructor.
     */
    internal constructor(
        profileClient: ProfileRepository,
        store: BaseStore
    ) : this(
        profileClient,
        store,
        defaultMaxAge,
        Supplier { System.currentTimeMillis() },
        Supplier { Controller.getInstance().configuration.isCredCheckPending() }
    )

    /**
     * Gives the editable state for profile fields
     */
    override fun getEditableState(): EditableState {
        // Reads the store synchronously; if nothing was ever cached this is an empty list, not
        // null.
        val fields = loadCachedFields()

        val emailField = fields.firstOrNull{ field ->
            field.name == "email"
        }

        // Only the "email" field decides the state; with no cached fields or no email field the
        // state is UNKNOWN.
        return if (emailField != null) {
            emailField.editable.toEditableState()
        } else {
            EditableState.UNKNOWN
        }
    }

    /**
     * Refresh the profile fields.
     */
    override fun refresh3() {
        requiresRefresh()
            .flatMapCompletable { requiresRefresh ->
                // if we have fresh data, no need to refresh, return empty result
                return@flatMapCompletable when {
                    requiresRefresh -> {
                        Logger.info(LOG_TAG) { "Refreshing profile fields from remote" }
                        refreshFromServer()
                    }
                    else -> {
                        Completable.complete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * The empty ProfileFields default means callers never handle a missing entry.
     */
    private fun loadCachedFields(): List<Field> {
        // offer all storage concerns to the BaseStore
        return store.getOrDefault(
            KEY_PROFILE_FIELDS,
            ProfileFields::class.java,
            ProfileFields.createEmpty()
        ).fields
    }

    private fun observeLastUpdate(): Maybe<Long> {
        return store.getAsync(
            KEY_PROFILE_FIELDS_LAST_UPDATE,
            Long::class.java
        )
    }

    private fun refreshFromServer(): Completable {
        return Maybe.just(1).flatMap {
            // The remote service is not called while a credentials check is pending; the result is
            // then empty.
            if (!isCredentialsCheckPending.get()) {
                profileClient
                    .listProfileFields()
                    .map { fields -> ProfileFields(fields) }
                    .toMaybe()
            } else {
                Logger.info(LOG_TAG) {
                    "Profile fields API not used due to pending credentials check"
                }
                Maybe.empty()
            }
        }.doOnError { throwable ->
            Logger.errorWithCause(LOG_TAG, { "Failed to refresh profile fields" }, throwable)
        }
        .onErrorComplete()
        .flatMapCompletable(this::saveInCache2)
    }

    private fun requiresRefresh(): Single<Boolean> {
        return observeLastUpdate()
            // we need fresh data when now() is past the stored time plus maxAge,
            // which may be called obsolescence
            .flatMap { lastUpdateInMillis ->
                val obsolescenceInMillis = lastUpdateInMillis + maxAge
                val nowInMillis = currentTimeProvider.get()
                // Strict comparison: with lastUpdate 1,000,000 and maxAge 86,400,000, a refresh is
                // needed only when now exceeds 87,400,000; at exactly 87,400,000 the data is still
                // fresh.
                return@flatMap Maybe.just(obsolescenceInMillis < nowInMillis)
            }
            // if no last update is stored, a refresh is required
            .defaultIfEmpty(true)
    }

    private fun saveInCache2(profileFields: ProfileFields): Completable {
        return Completable.fromAction {
            Logger.debugWith(LOG_TAG) {
                "Refreshing cached profile fields"
            }
            // succeeded to fetch the profile fields, let's store it and remember the time
            store.put(KEY_PROFILE_FIELDS, profileFields)
            // The timestamp is written after the fields, so if storing the fields throws, the old
            // timestamp stays and the data is still due for refresh.
            store.put(KEY_PROFILE_FIELDS_LAST_UPDATE, currentTimeProvider.get())
        }
    }

    /**
     * true maps to EDITABLE, false to UNEDITABLE.
     */
    private fun Boolean.toEditableState(): EditableState {
        return if (this) EditableState.EDITABLE else EditableState.UNEDITABLE
    }

    /**
     * Data object used for storage purposes.
     */
    private data class ProfileFields(val fields: List<Field>) : Serializable {
        companion object {
            fun createEmpty(): ProfileFields {
                return ProfileFields(emptyList())
            }
        }
    }
}
