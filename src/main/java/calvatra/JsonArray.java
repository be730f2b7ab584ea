/*
 * Holds a JSON array read from text. Each element is converted once at construction by
 * JsonReader.wrap, so nested arrays and objects become JsonArray and JsonObject and JSON null
 * becomes null.
 */
package calvatra;

import org.json.JSONArray;

/** A JSON array read by JsonReader. */
public class JsonArray {

    private final Object[] values;
    private final JSONArray source;

    public JsonArray(JsonReader reader) {
        this(reader.read(JSONArray.class));
    }

    JsonArray(JSONArray source) {
        this.source = source;
        values = new Object[source.length()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = JsonReader.wrap(source.opt(i));
        }
    }

    public int length() {
        return values.length;
    }

    public Object get(int index) {
        // An index outside 0 to length()-1 throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    /** The JSON text. */
    @Override
    public String toString() {
        return source.toString();
    }
}
