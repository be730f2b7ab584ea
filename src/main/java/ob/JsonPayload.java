/*
 * A payload that exposes a title, a path and a JSON form.
 */
package ob;

import org.json.JSONObject;

public interface JsonPayload {
    String title();

    String path();

    JSONObject toJson();
}
