package syncconfig;

/**
 * A content type and its version, as a data store announces what it receives and sends (for
 * example text/x-vcard 2.1).
 */
public class ContentTypeInfo {

    private String type;
    private String version;

    public ContentTypeInfo() {
    }

    public ContentTypeInfo(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
