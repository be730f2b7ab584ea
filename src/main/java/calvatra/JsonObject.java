/*
 * Holds a JSON object read from text. Every value is wrapped once at construction by
 * JsonReader.wrap, and the names are kept in a LinkedHashMap in the order the source's keys()
 * yields them. The org.json source is kept only to produce toString.
 */
package calvatra;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** A JSON object read by JsonReader, its names in text order. */
public class JsonObject {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final JSONObject source;

    public JsonObject(JsonReader reader) {
        this(reader.read(JSONObject.class));
    }

    JsonObject(JSONObject source) {
        this.source = source;
        for (Iterator<String> names = source.keys(); names.hasNext(); ) {
            String name = names.next();
            values.put(name, JsonReader.wrap(source.opt(name)));
        }
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public boolean has(String name) {
        // A name whose value was JSON null is present here while get returns null, so only has
        // tells an absent name from a null one.
        return values.containsKey(name);
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** The JSON text. */
    @Override
    public String toString() {
        return source.toString();
    }
}
