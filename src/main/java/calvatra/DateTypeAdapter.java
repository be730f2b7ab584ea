package calvatra;

import java.lang.reflect.Type;
import java.util.Date;

public class DateTypeAdapter implements Deserializer, Serializer {

    @Override
    public Object deserialize(Object value, Type type) {
        // value is a number of epoch milliseconds; the reader gives an Integer when it fits one.
        return new Date(((Number) value).longValue());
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
