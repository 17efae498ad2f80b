package app.media4;

/**
 * Interface for simple value observers
 */
public interface PositionListener
{
	/**
	 * Receives each position value reported by the observed source.
	 */
	void onPosition(long pos);
}
