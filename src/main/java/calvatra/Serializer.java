package calvatra;

/** Turns a value of an accepted class into plain JSON values. */
public interface Serializer {

    Object serialize(Object value) throws IllegalAccessException;

    boolean accepts(Class<?> cls);
}
