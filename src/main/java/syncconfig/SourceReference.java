package syncconfig;

/**
 * The name by which a data store is addressed (its local source URI).
 */
public class SourceReference {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
