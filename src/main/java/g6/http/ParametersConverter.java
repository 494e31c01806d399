/*
 * Copies request parameters into the public fields of a parameter object, matching each field to a
 * parameter by its name. The first call for a class scans its declared fields, splits the public
 * ones into required and @Optional lists, and caches that split in a concurrent map keyed by
 * canonical class name; later calls reuse it. Each value is converted by the field's boxed type
 * and then assigned, or, if it is missing and required, reported as a ParametersFormatException.
 */
package g6.http;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class ParametersConverter {

    private ConcurrentHashMap<String, ParameterTypeInfo> _paramTypeInfoMap = new ConcurrentHashMap();

    class ParameterTypeInfo {
        Class clazz;
        List<Field> paramFields = new ArrayList();
        List<Field> optionalParamFields = new ArrayList();
    }

    public void fill(Object paramObject, HttpServletRequest request) throws ParametersFormatException {

        String key = paramObject.getClass().getCanonicalName();
        // Two threads may both miss here and each build equal info; the later put simply replaces
        // the earlier one.
        ParameterTypeInfo parameterTypeInfo = _paramTypeInfoMap.get(key);
        if (parameterTypeInfo == null) {
            parameterTypeInfo = new ParameterTypeInfo();
            for (Field field : paramObject.getClass().getDeclaredFields()) {
                if (Modifier.isPublic(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.isAnnotationPresent(Optional.class)) {
                        parameterTypeInfo.optionalParamFields.add(field);
                    } else {
                        parameterTypeInfo.paramFields.add(field);
                    }
                }
            }
            _paramTypeInfoMap.put(key, parameterTypeInfo);
        }

        // Required fields are filled first, so a missing required field aborts before any optional
        // field is set.
        for (Field field : parameterTypeInfo.paramFields) {
            setValueToField(field, request.getParameter(field.getName()), paramObject, false);
        }
        for (Field field : parameterTypeInfo.optionalParamFields) {
            setValueToField(field, request.getParameter(field.getName()), paramObject, true);
        }
    }

    /**
     * Only Integer, Long, Double, Boolean and String fields get values; a field of any other type,
     * including a primitive, stays unconverted and so counts as missing. An empty value converts
     * only for String fields, so age= on an Integer field is treated as absent. Boolean.valueOf
     * gives false for anything but true (ignoring case), so flag=yes sets false. A non-numeric
     * value such as age=abc makes Integer.valueOf throw NumberFormatException out of this method.
     */
    private void setValueToField(Field field, String value, Object object, boolean isOptional) throws ParametersFormatException {
        try {
            Object convertedValue = null;
            if (value != null) {
                Class<?> fieldType = field.getType();
                if (value.length() > 0) {
                    if (fieldType.equals(Integer.class)) {
                        convertedValue = Integer.valueOf(value);
                    } else if (fieldType.equals(Long.class)) {
                        convertedValue = Long.valueOf(value);
                    } else if (fieldType.equals(Double.class)) {
                        convertedValue = Double.valueOf(value);
                    } else if (fieldType.equals(Boolean.class)) {
                        convertedValue = Boolean.valueOf(value);
                    }
                }
                if (fieldType.equals(String.class)) {
                    convertedValue = value;
                }

            }
            if (convertedValue != null) {
                field.set(object, convertedValue);
            } else {
                if (!isOptional) {
                    throw new ParametersFormatException("Required field = [" + field.getName() + "] not found");
                }
            }
        } catch (IllegalAccessException e) {
            throw new ParametersFormatException("Incorrect parameter type for field = [" + field.getName() + "], raw value = " + value);
        }
    }

}
