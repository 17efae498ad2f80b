// Stand-in for the android-fab library's SpeedDialMenuAdapter (uk.co.markormesher:android-fab),
// which Maven Central does not serve: the type that FloatingActionButton takes for its menu.
package uk.co.markormesher.android_fab;

public abstract class SpeedDialMenuAdapter {
}
