package app.media4;

import com.altarel.IMP.medialibrary.MediaProperty;

/**
 * A single constraint on a media property, used in queries on media items.
 */
public final class MediaPropertyPredicate {
    /**
     * Set once in the constructor, which guarantees a non-null property and a comparison from 0 to
     * 14.
     */
    private MediaProperty property;
    private int comparison;
    private Object value;


    /**
     * MediaPropertyPredicate constructor.
     * @param value Value that we will check the predicate with.
     * @param property The property to compare.
     * @param comparison The comparison operator, from 0 to 14.
     */
    public MediaPropertyPredicate(Object value, MediaProperty property, int comparison) {
        // Validation runs before any field is set, so a rejected argument leaves no partly built
        // object.
        String errorMsg = validate (value, property, comparison);
        if (errorMsg != null){
            throw new IllegalArgumentException(errorMsg);  
        }
        this.property = property;
        this.comparison = comparison;
        this.value = value;       
           
    }
    /**
     * Will check whether the value is meaningful with the selected operation
     * @return null if everything goes ok, or a printable error.
     */
    private String validate(Object value, MediaProperty property , int comparison) {
        // A property whose toString is empty is rejected, as well as a null one.
        if (property == null || 
                ("".equals(property.toString()))) {
            return "A property needs to be selected so we can do an operation on it. ";
        }
        if (comparison < 0 ||
                comparison > 14) {
            return "Invalid rande in the comperations, consult MediaPropertyPredicate COMPARISON constants ";
        }
        // Only comparison 5, printed as " in ", requires an Iterable value. A null value passes,
        // because casting null never throws. Other comparisons accept any value.
        if (comparison == 5){
            try{
                Iterable array  = (Iterable)value;                
            } catch (ClassCastException e){
                return "Value must be itterable in case of the IN statement ";
            }          
        }
        return null;
    }
    
    /**
     * @return the comparison operator.
     */
    public int getComparison() {
        return this.comparison;
    }
    /**
     * The property to be used in this MediaItem predicate.
     * @return the selected property 
     */
    public MediaProperty getProperty() {
        return property;
    }
    /**
     * 
     * @return The value to be used to evaluate the operation.
     */
    public Object getValue() {
        return this.value;
    }
    /**
     *  Will compare the given instance to ourself.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaPropertyPredicate))
            return false;
        MediaPropertyPredicate ref = (MediaPropertyPredicate)o;
        if (this.comparison != ref.comparison)
            return false;
        // property is never null here, because the constructor rejects null.
        if (!this.property.equals(ref.property))
            return false;
        // Two null values are equal; otherwise equals is tried in both directions.
        if (this.value == null && ref.value == null){
            return true;
        }
        if (this.value != null && this.value.equals(ref.value))
            return true;
        if (ref.value != null && ref.value.equals(this.value))
            return true;
        return false;
        
    }

    @Override
    public int hashCode() {
        int ret = 0;
        if (this.value != null)
            ret = this.value.hashCode();
        // The parts are combined with OR; comparison 5, for example, adds 5 << 3 = 40.
        ret |= this.property.hashCode() | (this.comparison << 3);
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        if (this.property != null){
            strBuilder.append(this.property.getName());
        }
        // For example, name "title", comparison 3 and value "cat" give "title contains cat", while
        // comparison 0 gives "title==cat". Comparisons without a case print the name and value
        // with nothing between them.
        switch (this.comparison) {
        case 0:
            strBuilder.append("==");
            break;
        case 2:
            strBuilder.append("!=");
            break;
        case 3:
            strBuilder.append(" contains ");
            break;
        case 4:
            strBuilder.append(" begins ");
            break;
        case 5:
            strBuilder.append(" in ");
            break;
        case 6:
            strBuilder.append(" not in ");
            break;
        case 8:
            strBuilder.append(" in bits ");
            break;
        default:
            break;
        }
        strBuilder.append(this.value);
        return strBuilder.toString();
    }

}
