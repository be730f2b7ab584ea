/*
 * Serves as the fallback deserializer, since it accepts every class. A value that already fits the
 * target, or any value for an Object target, comes back unchanged, and a String target gets the
 * value's text. Otherwise a new instance is built through the no-arg constructor, and every
 * instance field, inherited ones included, is filled from the JsonObject entry of the same name
 * through TypeConverters with the field's generic type. ValueSerializer also uses fields() to walk
 * an object.
 */
package calvatra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultTypeAdapter implements Deserializer {

    @Override
    public Object deserialize(Object value, Type type) {
        Class<?> cls = RawTypes.getRawType(type);
        // This test comes first, so an Integer asked for as Number or Object is returned as it is,
        // with no conversion.
        if (cls == Object.class || cls.isInstance(value)) {
            return value;
        }
        if (cls == String.class) {
            return value.toString();
        }
        // Only a JsonObject can fill a plain class; maps are left to MapTypeAdapter.
        if (!(value instanceof JsonObject) || Map.class.isAssignableFrom(cls)) {
            return null;
        }

        Object instance;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // An interface, an abstract class or a class without a no-arg constructor gives null
            // here instead of throwing.
            return null;
        }

        JsonObject json = (JsonObject) value;
        for (Field field : fields(cls)) {
            if (!json.has(field.getName())) {
                continue;
            }
            Object item = TypeConverters.convert(json.get(field.getName()), field.getGenericType());
            // A null keeps the field's own value.
            if (item != null) {
                try {
                    field.set(instance, item);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(MessageBuilder.begin("set field error, ")
                            .append(field.toString()).toString(), e);
                }
            }
        }
        return instance;
    }

    /** The instance fields of a class and its superclasses, made accessible. */
    static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come before superclass fields. A superclass field hidden by a subclass
        // field of the same name is also listed, so both get set from the same JSON entry.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields and compiler-generated ones, such as an inner class's reference to
                // its outer instance, are never read or set.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return true;
    }
}
