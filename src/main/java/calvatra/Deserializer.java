package calvatra;

import java.lang.reflect.Type;

/** Turns a parsed JSON value into an instance of the wanted type, or null to let the next one try. */
public interface Deserializer {

    Object deserialize(Object value, Type type);

    boolean accepts(Class<?> cls);
}
