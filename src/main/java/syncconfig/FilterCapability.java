package syncconfig;

import java.util.Vector;

/**
 * The fields of one content type that a data store can filter on.
 */
public class FilterCapability {

    private ContentTypeInfo contentType;
    private Vector fields;

    public ContentTypeInfo getContentType() {
        return contentType;
    }

    public void setContentType(ContentTypeInfo contentType) {
        this.contentType = contentType;
    }

    public Vector getFields() {
        return fields;
    }

    public void setFields(Vector fields) {
        this.fields = fields;
    }
}
