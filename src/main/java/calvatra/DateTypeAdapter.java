package calvatra;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeAdapter implements Deserializer, Serializer {

    @Override
    public Object deserialize(Object value, Type type) {
        // value must be a Long of epoch milliseconds. An Integer throws ClassCastException.
        return new Date((Long) value);
    }

    @Override
    public Object serialize(Object value) {
        return ((Date) value).getTime();
    }

    @Override
    public boolean accepts(Class<?> cls) {
        return Date.class.isAssignableFrom(cls);
    }
}
