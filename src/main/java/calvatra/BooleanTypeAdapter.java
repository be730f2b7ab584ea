/*
 * Converts a parsed JSON value for boolean and Boolean targets: a Boolean passes through
 * unchanged, "true" or "false" text in any case is parsed, and every other value gives null so
 * that another deserializer can try.
 */
package calvatra;

import java.lang.reflect.Type;

public class BooleanTypeAdapter implements Deserializer {

    @Override
    public Object deserialize(Object value, Type type) {
        if (value instanceof Boolean) {
            return value;
        }
        // "true" and "false" in any case; any other text is no boolean.
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return cls == boolean.class || cls == Boolean.class;
    }
}
