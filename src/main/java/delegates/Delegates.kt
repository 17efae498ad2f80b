/*
 * Declares an empty singleton object named Delegates in this package.
 */
package delegates

object Delegates {
}
