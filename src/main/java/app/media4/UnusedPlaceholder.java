/*
 * Declares an empty class with no fields or behaviour.
 */
package app.media4;

public class UnusedPlaceholder {
	
}
