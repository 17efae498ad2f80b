/*
 * Contract for anything that exposes one transferable item of type T.
 */
package transfer

interface ItemHolder<T: TransferableItem> {

    fun getItem(): T

}
