package calvatra;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Reads JSON text with org.json's tokener; JsonArray and JsonObject take their values from it. */
public class JsonReader {

    private final JSONTokener tokener;

    public JsonReader(String json) {
        this.tokener = new JSONTokener(json);
    }

    /** Reads one value of the given kind that must fill the rest of the text. */
    <T> T read(Class<T> kind) {
        try {
            Object value = tokener.nextValue();
            if (!kind.isInstance(value)) {
                throw tokener.syntaxError("Expected " + kind.getSimpleName());
            }
            if (tokener.nextClean() != 0) {
                throw tokener.syntaxError("Unexpected text after the value");
            }
            return kind.cast(value);
        } catch (JSONException e) {
            // The message says where: "... at character N of <text>".
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** org.json's arrays and objects as JsonArray and JsonObject, its NULL as null. */
    static Object wrap(Object value) {
        if (value instanceof JSONArray) {
            return new JsonArray((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
