/*
 * Keeps one ProfileData in memory and persists it in a BaseStore as JSON, encrypted with Aessifier
 * when possible. Reading model loads the stored text only once. If decryption fails, it parses the
 * text as plain JSON, and if nothing is stored, it uses a built-in default. Writing model updates
 * memory first, then the store. A stored flag records whether the JSON was encrypted. A single
 * instance is shared through create.
 */
package com.gallavio.domain.profile

import com.gallavio.client.customization.Customization
import com.gallavio.security.Aessifier
import com.gallavio.util.AppLogger
import com.gallavio.util.NonFatalError
import json.JsonObject
import app.store.BaseStore

/**
 * Cache profile data in an encrypted manner
 */
class ProfileEncryptedCache private constructor(
    private val store: BaseStore,
    private val customization: Customization
) : ProfileCache {

    /**
     * Used only when no model is stored; its one phone entry is active and carries the
     * customization's default number.
     */
    private val defaultProfileJson by lazy {
        "{data:{user:{generic:{}, phones:[{active: true, phonenumber: \"${customization.getDefaultPhoneNumber()}\"}]}}}"
    }

    private var cachedModel: ProfileData? = null
    override var model: ProfileData
        get() = cachedModel ?: loadModel().also { cachedModel = it }
        set(value) {
            // Memory is updated before saving, so reads see the new value even when encryption
            // fails and plain JSON is stored instead.
            cachedModel = value
            saveModel(value)
        }

    private fun loadModel(): ProfileData {
        val modelJson = store.getOptional("STORE_KEY_PROFILE_MODEL", String::class.java)
        val isEncrypted = store.getOrDefault("STORE_KEY_PROFILE_MODEL_ENCRYPTED", Boolean::class.java, false)
        if (modelJson.isPresent()) {
            val modelJsonClean = modelJson.get()
            return if (isEncrypted) {
                try {
                    parse(Aessifier.unaessify(modelJsonClean))
                } catch (e: Exception) {
                    // A failed decryption is recorded, then the stored text is parsed as if it
                    // were plain JSON.
                    NonFatalError.create(TAG, "decrypt profile model").recordException(e)
                    parse(modelJsonClean)
                }
            } else {
                parse(modelJsonClean)
            }
        } else {
            return parse(defaultProfileJson)
        }
    }

    private fun saveModel(model: ProfileData) {
        try {
            store.put("STORE_KEY_PROFILE_MODEL", Aessifier.aessify(serialize(model)))
            store.put("STORE_KEY_PROFILE_MODEL_ENCRYPTED", true)
        } catch (e: Exception) {
            // Encryption failed: keep the model stored as plain JSON
            store.put("STORE_KEY_PROFILE_MODEL", serialize(model))
            store.put("STORE_KEY_PROFILE_MODEL_ENCRYPTED", false)
            AppLogger.errorWithCause(TAG, { "Error while saving profile model" }, e)
            NonFatalError.create(TAG, "encrypt profile model").recordException(e)
        }
    }



    private fun serialize(model: ProfileData) = ProfileData.toJson(model).toString()

    private fun parse(json: String) = ProfileData.fromJson(JsonObject(json))

    companion object {
        private const val TAG = "ProfileEncryptedCache"

        @Volatile
        private lateinit var instance: ProfileEncryptedCache

        @JvmStatic
        fun create(store: BaseStore, customization: Customization): ProfileEncryptedCache = synchronized(this) {
            // Later calls return the first instance and ignore their arguments.
            if (!::instance.isInitialized) {
                instance = ProfileEncryptedCache(store, customization)
            }
            instance
        }
    }
}
