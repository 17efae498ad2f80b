/*
 * Item result carrying a nullable name, size, media type and thumbnail path.
 */
package transfer

data class TransferItemInfo(
    val name: String?,
    val size: Long?,
    val mediaType: String?,
    val thumbnailPath: String?
) : ItemResult
