/*
 * Keeps an ordered registry of deserializers and turns JSON text or parsed values into the
 * requested type. parse trims the text and wraps bracketed text in a JsonArray or JsonObject, then
 * calls convert. convert asks each adapter that accepts the raw type, in registration order, and
 * returns the first non-null result.
 */
package calvatra;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TypeConverters {

    /**
     * Order matters because the first non-null result wins; adapters added later are tried last.
     */
    public static List<Deserializer> converters = new ArrayList();

    static {
        converters.add(new DefaultTypeAdapter());
        converters.add(new EnumTypeAdapter());
        converters.add(new DateTypeAdapter());
        converters.add(new NumberTypeAdapter());
        converters.add(new BooleanTypeAdapter());
        converters.add(new CollectionTypeAdapter());
        converters.add(new ArrayTypeAdapter());
        converters.add(new MapTypeAdapter());
    }

    public static final Object parse(String json, Type type) {
        // This check runs before trim, so whitespace-only text trims to an empty string that is
        // passed to convert as a string.
        if (json == null || json.length() == 0) {
            return null;
        }

        json = json.trim();
        // For example, " [1,2] " trims to "[1,2]" and is read as an array, while "[1" fails the
        // end check and goes on as a plain string.
        if (json.startsWith("[") && json.endsWith("]")) {
            return convert(new JsonArray(new JsonReader(json)), type);
        }

        if (json.startsWith("{") && json.endsWith("}")) {
            return convert(new JsonObject(new JsonReader(json)), type);
        }

        return convert(json, type);
    }

    public static final <T> T convert(Object value, Type type) {
        // A JSON null is null for every type; a field given it keeps its own value.
        if (value == null) {
            return null;
        }

        for (Deserializer converter : converters) {
            if (!converter.accepts(RawTypes.getRawType(type))) {
                continue;
            }

            Object result = converter.deserialize(value, type);
            if (result != null) {
                return (T) result;
            }
        }

        // Reached when no adapter accepts the type or every accepting one returned null.
        return null;
    }
}
