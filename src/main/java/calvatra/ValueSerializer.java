package calvatra;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValueSerializer {

    /** A value as plain JSON values: null, String, Number, Boolean, List and Map. */
    public static Object serialize(Object value) throws IllegalAccessException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }

        // Untyped JSON as read: an object goes on as a map, an array as an Object[].
        if (value instanceof JsonObject || value instanceof JsonArray) {
            return serialize(TypeConverters.convert(value, value instanceof JsonObject ? Map.class : Object[].class));
        }

        // The adapters of TypeConverters that also serialize, in the same order.
        for (Deserializer converter : TypeConverters.converters) {
            if (converter instanceof Serializer && ((Serializer) converter).accepts(value.getClass())) {
                return ((Serializer) converter).serialize(value);
            }
        }

        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : DefaultTypeAdapter.fields(value.getClass())) {
            map.put(field.getName(), serialize(field.get(value)));
        }
        return map;
    }
}
