/*
 * Reduces any reflective Type to a Class by recursing until a Class is reached. A parameterized
 * type becomes its raw class, a generic array becomes the array class of its resolved component,
 * and a wildcard or type variable becomes its first bound.
 */
package calvatra;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public class RawTypes {

    /** The class behind a type; a wildcard or type variable gives its (first upper) bound. */
    public static Class<?> getRawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getRawType(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = getRawType(((GenericArrayType) type).getGenericComponentType());
            // For example, List<String>[] resolves its component to List and yields List[] through
            // a zero-length array instance.
            return Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) {
            // A "? super X" wildcard has Object as its upper bound, so it gives Object, as does an
            // unbounded type variable.
            return getRawType(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return getRawType(((TypeVariable<?>) type).getBounds()[0]);
        }
        // Any other Type implementation is rejected.
        throw new IllegalArgumentException(MessageBuilder.begin("unsupported type ").append(String.valueOf(type)).toString());
    }
}
