/*
 * Lists every request that can be sent about a shared item's secure link, one subtype per request,
 * so a `when` over them can be exhaustive. Object subtypes such as Close and Dismiss carry no
 * data.
 */
package app.securelink

sealed class SecureLinkAction {
    /**
     * Save and Share both carry the item id and the feature flag.
     */
    data class Save(
        val id: ItemId,
        val secureLinksFeatureActive: Boolean,
    ) : SecureLinkAction()

    data class SetPassword(val password: String) : SecureLinkAction()

    data class SetExpirationDate(val expirationDate: Long) : SecureLinkAction()

    data class SetCollaborative(
        val collaborative: Boolean
    ) : SecureLinkAction()

    object Close : SecureLinkAction()

    data class Initialize(val id: ItemId) : SecureLinkAction()

    data class RemoveShare(val id: ItemId) : SecureLinkAction()

    object Dismiss : SecureLinkAction()

    data class Share(
        val id: ItemId,
        val secureLinksFeatureActive: Boolean,
    ) : SecureLinkAction()
}
