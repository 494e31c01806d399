/*
 * Describes one getter or setter of a persistent property, together with the type facts FastMapper
 * uses to decide between direct copying, a nested object and a list of nested objects.
 */
package g6.db;

import java.lang.reflect.Type;

import net.sf.cglib.reflect.FastMethod;

/**
 * Внутренний класс для методов getter-ов и setter-ов
 */
public class FieldAccessor {
    /**
     * The getter for read accessors and the setter for write accessors.
     */
    public FastMethod method;
    public String name;
    @SuppressWarnings("rawtypes")
    public Class fieldType;
    public boolean isIdField;
    public boolean isBuiltinType;
    /**
     * The list element type, or null when there is none or the element type is built-in.
     */
    public Type genericType;

    @SuppressWarnings("rawtypes")
    public FieldAccessor(FastMethod method, String name, Class fieldType, Type genericType, boolean isBuiltinType, boolean isIdField) {
        this.method = method;
        this.name = name;
        this.fieldType = fieldType;
        this.genericType = genericType;
        this.isBuiltinType = isBuiltinType;
        this.isIdField = isIdField;
    }
}
