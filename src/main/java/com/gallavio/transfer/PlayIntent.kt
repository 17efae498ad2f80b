/*
 * A stateless object marking a play request among the TransferViewIntent values.
 */
package com.gallavio.transfer

object PlayIntent : TransferViewIntent
