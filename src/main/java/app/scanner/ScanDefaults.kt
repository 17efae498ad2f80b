/*
 * An empty class with no members or behaviour.
 */
package app.scanner

class ScanDefaults
