package ac;

import org.json.JSONObject;

/** The AB settings the server gave: each key's value and the vid of the experiment it comes from. */
public final class AbConfig {
    private final JSONObject values;

    public AbConfig(JSONObject values) {
        this.values = values;
    }

    public String getValue(String key) {
        JSONObject o = values.optJSONObject(key);
        return o == null ? null : o.optString("val", null);
    }

    public String getVid(String key) {
        JSONObject o = values.optJSONObject(key);
        return o == null ? null : o.optString("vid", null);
    }
}
