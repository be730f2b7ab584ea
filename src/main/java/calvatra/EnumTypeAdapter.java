/*
 * Maps enum constants to their names and back, looking a constant up by its exact name;
 * Enum.valueOf throws IllegalArgumentException for an unknown one.
 */
package calvatra;

import java.lang.reflect.Type;

public class EnumTypeAdapter implements Deserializer, Serializer {

    @Override
    public Object deserialize(Object value, Type type) {
        return Enum.valueOf((Class<Enum>) type, value.toString());
    }

    @Override
    public Object serialize(Object value) {
        return ((Enum) value).name();
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Enum.class.isAssignableFrom(cls);
    }
}
