/*
 * Holds a suggested version, given as an ObjectWrapper or a string, plus an optional ValueSupplier
 * set fluently. matchesVersion checks a candidate with equals against the stored versions.
 */
package app.display;

public class VersionHolder {

    public interface ValueSupplier {

        Object get();
    }

    private Object suggestedVersion;
    private Object neaterVersion = null;
    private ValueSupplier supplier = null;

    public VersionHolder(ObjectWrapper object) {
        suggestedVersion = object;
    }

    public VersionHolder(String value) {
        suggestedVersion = value;
    }

    public ValueSupplier getSupplier() {
        return supplier;
    }

    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    /**
     * A wrapped version matches only an ObjectWrapper with an equal value. For example, a holder
     * built from new ObjectWrapper("1") does not match "1", because ObjectWrapper.equals compares
     * exact classes.
     */
    public boolean matchesVersion(Object versionObject) {
        if (suggestedVersion != null && suggestedVersion.equals(versionObject)) {
            return true;
        }
        return neaterVersion != null && neaterVersion.equals(versionObject);
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public VersionHolder setSupplier(ValueSupplier supplier) {
        this.supplier = supplier;
        return this;
    }

    @Override
    public String toString() {
        return "suggestedversion: " + suggestedVersion + " neaterversion: " + neaterVersion;
    }

}
