/*
 * Serializes any Iterable into a list of serialized elements and rebuilds collections from a
 * JsonArray. deserialize picks a concrete collection from the declared raw type. It then converts
 * each element to the type's first type argument through TypeConverters. Returning null for a
 * non-array value lets the converter loop move on.
 */
package calvatra;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

public class CollectionTypeAdapter implements Deserializer, Serializer {

    @Override
    public Object serialize(Object value) throws IllegalAccessException {
        // The cast accepts any Iterable, though accepts only admits Collection types.
        Iterator values = ((Iterable) value).iterator();
        List list = new ArrayList();

        while (values.hasNext()) {
            list.add(ValueSerializer.serialize(values.next()));
        }

        return list;
    }

    @Override
    public Object deserialize(Object value, Type type) {
        if (!value.getClass().equals(JsonArray.class)) {
            return null;
        }

        Class<?> rawType = RawTypes.getRawType(type);
        Collection list;

        // The order of these checks decides the instance. A declared Collection keeps order and
        // duplicates in an ArrayList, a Set matches HashSet first, List falls through to
        // ArrayList, and SortedSet falls through to TreeSet.
        if (rawType == AbstractCollection.class || rawType == Collection.class) {
            list = new ArrayList();
        } else if (rawType.isAssignableFrom(HashSet.class)) {
            list = new HashSet();
        } else if (rawType.isAssignableFrom(LinkedHashSet.class)) {
            list = new LinkedHashSet();
        } else if (rawType.isAssignableFrom(TreeSet.class)) {
            list = new TreeSet();
        } else if (rawType.isAssignableFrom(ArrayList.class)) {
            list = new ArrayList();
        } else if (rawType.isAssignableFrom(EnumSet.class)) {
            // An EnumSet needs its enum class up front, taken from the first type argument.
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            list = EnumSet.noneOf((Class) itemType);
        } else {
            try {
                // Needs an accessible no-arg constructor; an interface such as Queue matches none
                // of the checks above and ends here with IllegalArgumentException.
                list = (Collection) rawType.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(MessageBuilder.begin("create instane error, class ")
                        .append(rawType.getName()).toString());
            }
        }

        // This check runs after an instance is already built, so a raw type still creates the
        // collection before failing.
        if (!(type instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Does not support the implement for generics.");
        }

        // For List<Integer> this is Integer, so each JSON item is converted to Integer before it
        // is added.
        Type param = ((ParameterizedType) type).getActualTypeArguments()[0];
        JsonArray array = (JsonArray) value;

        for (int i = 0; i < array.length(); ++i) {
            // Sets drop duplicate items, and a TreeSet orders them as they are added.
            list.add(TypeConverters.convert(array.get(i), param));
        }

        return list;
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Collection.class.isAssignableFrom(cls);
    }
}
