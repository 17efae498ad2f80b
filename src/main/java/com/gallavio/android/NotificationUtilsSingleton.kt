/*
 * Holds one NotificationStatusReporter, created lazily on first access to singletonUtils.
 */
package com.gallavio.android

object NotificationUtilsSingleton {
	val singletonUtils: NotificationStatusReporter by lazy { NotificationStatusReporter() }
}
