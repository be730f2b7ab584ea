/*
 * Converts a number, or numeric text, to the requested primitive or boxed number type. Text is
 * trimmed and parsed as a BigDecimal, and any other input gives null so another deserializer can
 * try.
 */
package calvatra;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class NumberTypeAdapter implements Deserializer {

    @Override
    public Object deserialize(Object value, Type type) {
        Number number;
        if (value instanceof Number) {
            number = (Number) value;
        } else if (value instanceof String) {
            try {
                // For example, " 12.7 " parses to 12.7, and exponent forms such as "1e3" are
                // accepted, but "NaN" and "Infinity" fail and give null.
                number = new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }

        Class<?> cls = RawTypes.getRawType(type);
        if (cls == int.class || cls == Integer.class) {
            // Narrowing truncates and wraps without error: 12.7 to int gives 12, and 300 to byte
            // gives 44.
            return number.intValue();
        } else if (cls == long.class || cls == Long.class) {
            return number.longValue();
        } else if (cls == double.class || cls == Double.class) {
            return number.doubleValue();
        } else if (cls == float.class || cls == Float.class) {
            return number.floatValue();
        } else if (cls == short.class || cls == Short.class) {
            return number.shortValue();
        } else if (cls == byte.class || cls == Byte.class) {
            return number.byteValue();
        }
        // For a Number target the value comes back as parsed: the JSON number itself, or a
        // BigDecimal from text.
        return number;
    }

    @Override
    public boolean accepts(Class<?> cls) {
        // The primitive numbers, their boxes and Number itself.
        return cls.isPrimitive() ? cls != boolean.class && cls != char.class && cls != void.class
                : Number.class.isAssignableFrom(cls) && cls.getName().startsWith("java.lang.");
    }
}
