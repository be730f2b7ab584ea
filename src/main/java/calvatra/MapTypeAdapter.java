/*
 * Serializes a map into a LinkedHashMap with text keys and serialized values. Deserializes a
 * JsonObject into a map of the requested kind, converting each name and value through
 * TypeConverters with the map type's key and value type arguments. accepts matches every Map
 * class.
 */
package calvatra;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MapTypeAdapter implements Deserializer, Serializer {

    @Override
    public Object serialize(Object value) throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            // String.valueOf turns a null key into "null". Keys with the same text collapse into
            // one entry, and the entry met later in iteration wins.
            map.put(String.valueOf(entry.getKey()), ValueSerializer.serialize(entry.getValue()));
        }
        return map;
    }

    @Override
    public Object deserialize(Object value, Type type) {
        // Any value that is not a JSON object gives null.
        if (!(value instanceof JsonObject)) {
            return null;
        }

        Class<?> rawType = RawTypes.getRawType(type);
        Map map;
        // Map, HashMap and LinkedHashMap keep the text order; sorted and concurrent kinds get theirs.
        if (rawType.isAssignableFrom(LinkedHashMap.class)) {
            map = new LinkedHashMap();
        } else if (rawType.isAssignableFrom(TreeMap.class)) {
            map = new TreeMap();
        } else if (rawType.isAssignableFrom(ConcurrentHashMap.class)) {
            map = new ConcurrentHashMap();
        } else {
            try {
                // Other map classes need an accessible no-arg constructor, or an
                // IllegalArgumentException naming the class is thrown.
                map = (Map) rawType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(MessageBuilder.begin("create instance error, class ")
                        .append(rawType.getName()).toString());
            }
        }

        // A raw Map keeps names and values as read.
        Type[] params = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()
                : new Type[]{Object.class, Object.class};
        JsonObject json = (JsonObject) value;
        for (String name : json.keys()) {
            // Keys are converted from the name text, so a Map<Integer, String> gets the key 7 from
            // the name "7". ConcurrentHashMap takes no null keys or values, so a null result makes
            // put throw for that kind.
            map.put(TypeConverters.convert(name, params[0]), TypeConverters.convert(json.get(name), params[1]));
        }
        return map;
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Map.class.isAssignableFrom(cls);
    }
}
