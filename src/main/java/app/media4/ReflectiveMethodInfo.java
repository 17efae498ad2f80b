/*
 * NamedTable entry that adds a method's parameter types. They come either from a single class,
 * wrapped in a one-element array, or from a given array, which is stored as is.
 */
package app.media4;

public final class ReflectiveMethodInfo extends NamedTable 
{
    public ReflectiveMethodInfo(String name, Class<?> klass, MediaPropertyKey[] dependencies, String type)
    {
        super(name, dependencies, type);
        
        parameterTypes = new Class<?>[1];
        parameterTypes[0] = klass;
    }
    
    public ReflectiveMethodInfo(String name, Class<?>[] paramTypes, MediaPropertyKey[] dependencies, String type)
    {
        super(name, dependencies, type);
        
        parameterTypes = paramTypes;
    }
    
    public Class<?> [] parameterTypes;
}
