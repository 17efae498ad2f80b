/*
 * Declares an abstract mutable collection of Any that also implements CollectionMarker.
 */
package collection

import markers.CollectionMarker

abstract class ObjectCollection : MutableCollection<Any>, CollectionMarker
