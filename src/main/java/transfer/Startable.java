/*
 * Single entry point that begins a transfer run.
 */
package transfer;

public interface Startable {
    void start();
}
