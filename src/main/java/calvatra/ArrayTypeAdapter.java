/*
 * Converts between Java arrays and lists. serialize reads any array by reflection and serializes
 * each element into a list. deserialize builds an array of the declared component type from a
 * JsonArray, converting each element through TypeConverters.
 */
package calvatra;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ArrayTypeAdapter implements Deserializer, Serializer {

    @Override
    public Object serialize(Object value) throws IllegalAccessException {
        // Object and primitive arrays alike, such as the int[] that deserialize gives.
        List list = new ArrayList();
        for (int index = 0; index < Array.getLength(value); ++index) {
            list.add(ValueSerializer.serialize(Array.get(value, index)));
        }
        return list;
    }

    @Override
    public Object deserialize(Object value, Type type) {
        // Returning null lets TypeConverters.convert try the next adapter that accepts the type.
        if (!value.getClass().equals(JsonArray.class)) {
            return null;
        }

        JsonArray array = (JsonArray) value;
        if (type instanceof GenericArrayType) {
            throw new IllegalArgumentException("Does not support generic array!");
        }

        // For int[] and a three-item JsonArray, this gives an int[3]; Array.set then unboxes each
        // converted item.
        Class<?> componentType = ((Class<?>) type).getComponentType();
        int length = array.length();
        Object newArray = Array.newInstance(componentType, length);

        for (int index = 0; index < length; ++index) {
            Object item = TypeConverters.convert(array.get(index), componentType);
            Array.set(newArray, index, item);
        }

        return newArray;
    }

    @Override
    public boolean accepts(Class<?> cls) {
        // Matches primitive and object arrays alike.
        return cls.isArray();
    }
}
