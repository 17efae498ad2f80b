package com.altarel.IMP.medialibrary;

/**
 * One change to a column of the rows a query selects: set a value, set or clear bits, or clear
 * the column.
 */
public final class UpdateOperation {

    public enum OperationType {
        SET, BIT_SET, BIT_CLEAR, CLEAR
    }

    private final Object value;
    private final MediaProperty property;
    private final OperationType operationType;

    public UpdateOperation(Object value, MediaProperty property, OperationType operationType) {
        this.value = value;
        this.property = property;
        this.operationType = operationType;
    }

    public Object getValue() {
        return value;
    }

    public MediaProperty getProperty() {
        return property;
    }

    public OperationType getOperationType() {
        return operationType;
    }
}
