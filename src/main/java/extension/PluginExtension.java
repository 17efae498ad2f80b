package extension;

/**
 * An extra capability that a source plugin may offer beside the SyncSource operations (see
 * SyncSource.getExtension). Media sources offer none.
 */
public interface PluginExtension {
}
