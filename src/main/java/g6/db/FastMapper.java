/*
 * Copies bean properties between POJOs and MongoDB DBObjects, calling getters and setters through
 * CGLib FastMethod. For each class, getFastBeanForClass builds the getter and setter accessors
 * once and caches them. toPojo walks the setters and reads document keys, while fromPojo walks the
 * getters and writes keys. Properties of nested types and lists with a nested element type are
 * converted recursively, and a property backed by an @Id field maps to "_id". The accessor cache
 * is the only shared state.
 */
package g6.db;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.reflect.FastClass;

import org.bson.types.ObjectId;

/**
 * Быстрый маппер POJO на MongoDB.
 * Вызов getter-ов и setter-ов происходит с помощью CGLib.
 */
public class FastMapper implements IMapper {

    /**
     * A concurrent map keyed by class; a class missing from it may be built by more than one
     * caller at once, and the last put wins.
     */
    private ConcurrentHashMap<Class, FastBean> _cache = new ConcurrentHashMap<Class, FastBean>();

    private FastBean getFastBeanForClass(Class c) {
        FastBean result = _cache.get(c);
        if (result == null) {
            try {
                // Вычисляем имя поля-идентификатора
                String idFieldName = null;
                // Only fields declared on the class itself are searched, and the first @Id field
                // found is used.
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Id.class)) {
                        idFieldName = field.getName();

                        // Поле вида "_id" соответствует свойству "id"
                        if (idFieldName.indexOf("_") == 0)
                            idFieldName = idFieldName.substring(1);

                        break;
                    }
                }

                // FastClass supplies the FastMethod wrappers for the getters and setters below.
                FastClass fc = FastClass.create(c);
                BeanInfo beanInfo = Introspector.getBeanInfo(c);
                PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
                ArrayList<FieldAccessor> listSetters = new ArrayList<FieldAccessor>();
                ArrayList<FieldAccessor> listGetters = new ArrayList<FieldAccessor>();

                for (PropertyDescriptor pd : properties) {
                    // Skips "class" and any property without a setter, so read-only properties are
                    // neither read nor written.
                    if (!isPersistent(pd))
                        continue;

                    String propertyName = pd.getName();
                    boolean isIdField = propertyName.equals(idFieldName);

                    // Достаем generic-параметр, если это коллекция
                    Type genericType = null;
                    // For List<Item> this yields Item, while List<String> yields null, so lists of
                    // built-in values are copied as they are.
                    Type returnType = pd.getReadMethod().getGenericReturnType();
                    if (returnType instanceof ParameterizedType) {
                        genericType = ((ParameterizedType) returnType).getActualTypeArguments()[0];
                        if (isBuiltinType(genericType))
                            genericType = null;
                    }

                    Method setMethod = pd.getWriteMethod();
                    Class<?> fieldType = pd.getPropertyType();
                    boolean isBuiltinType = isBuiltinType(fieldType);

                    // Setters and getters are added in step, so both arrays list the same
                    // properties in the same order.
                    listSetters.add(new FieldAccessor(fc.getMethod(setMethod), propertyName, fieldType, genericType, isBuiltinType, isIdField));

                    Method getMethod = pd.getReadMethod();
                    listGetters.add(new FieldAccessor(fc.getMethod(getMethod), propertyName, fieldType, genericType, isBuiltinType, isIdField));
                }
                // FastBean takes the read accessors first and the write accessors second.
                result = new FastBean(listGetters.toArray(new FieldAccessor[0]), listSetters.toArray(new FieldAccessor[0]));
                _cache.put(c, result);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Возвращает true, если поле класса может быть сериализовано
     */
    private boolean isPersistent(PropertyDescriptor pd) {
        return !pd.getName().equals("class") && pd.getWriteMethod() != null;
    }

    /**
     * Strings, boxed numbers, Character, Boolean, DBObject, ObjectId and primitives are stored
     * directly; any other type is treated as a nested object.
     */
    private boolean isBuiltinType(Type type) {
        return type.equals(String.class) || type.equals(Long.class) || type.equals(Integer.class) || type.equals(Byte.class) || type.equals(Short.class)
                || type.equals(Float.class) || type.equals(Double.class) || type.equals(Character.class)
                || type.equals(Boolean.class) || type.equals(DBObject.class) || type.equals(ObjectId.class)
                || (type instanceof Class && ((Class) type).isPrimitive());
    }

    @Override
    public void toPojo(DBObject source, Object target) {
        try {
            Object value = null;
            // Setters are called in introspection order, one per persistent property.
            for (FieldAccessor fieldAccessor : getFastBeanForClass(target.getClass()).writeAccessors) {
                if (fieldAccessor.isIdField)
                    value = source.get("_id");
                else {
                    value = source.get(fieldAccessor.name);
                    if (value != null) {
                        if (value instanceof List && fieldAccessor.genericType != null) {
                            // Each list item must be a DBObject and is copied into a new element
                            // instance created by its no-argument constructor.
                            BasicDBList objectList = (BasicDBList) source.get(fieldAccessor.name);
                            ArrayList pojoList = new ArrayList();
                            for (Object item : objectList) {
                                Object dest = ((Class) fieldAccessor.genericType).newInstance();
                                toPojo((DBObject) item, dest);
                                pojoList.add(dest);
                            }
                            value = pojoList;
                        } else if (!fieldAccessor.isBuiltinType && !(value instanceof List)) {
                            // A nested property's type needs a no-argument constructor, and its
                            // document value must be a DBObject.
                            Object subObject = fieldAccessor.fieldType.newInstance();
                            toPojo((DBObject) value, subObject);
                            value = subObject;
                        }
                    }
                }

                // Keys absent from the document are passed as null; a primitive property keeps its value.
                if (value != null || !fieldAccessor.fieldType.isPrimitive())
                    fieldAccessor.method.invoke(target, new Object[] { value });
            }
        } catch (Exception e) {
            // Reflection and instantiation failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void fromPojo(Object source, DBObject target) {
        try {
            for (FieldAccessor fieldAccessor : getFastBeanForClass(source.getClass()).readAccessors) {

                // Getters take no arguments, hence the null argument array.
                Object value = fieldAccessor.method.invoke(source, null);
                if (value != null) {
                    if (fieldAccessor.isIdField) {
                        // Nested objects also put their @Id property under "_id" in their own
                        // subdocument.
                        target.put("_id", value);
                    } else if (value instanceof List && fieldAccessor.genericType != null) {
                        List list = (List) value;
                        // Each element becomes its own BasicDBObject through a recursive fromPojo
                        // call.
                        BasicDBList dbList = new BasicDBList();
                        for (Object item : list) {
                            DBObject dest = new BasicDBObject();
                            fromPojo(item, dest);
                            dbList.add(dest);
                        }
                        target.put(fieldAccessor.name, dbList);
                    } else if (!fieldAccessor.isBuiltinType && !(value instanceof List)) {
                        DBObject subObject = new BasicDBObject();
                        fromPojo(value, subObject);
                        target.put(fieldAccessor.name, subObject);
                    } else
                        target.put(fieldAccessor.name, value);
                } else
                    target.put(fieldAccessor.name, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
