/*
 * Deprecated hook receiving a non-null JSONObject; AppLog sets and reads it.
 */
package ob;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@Deprecated
public interface JsonHandler {
    void handleJson(@NonNull JSONObject jsonObject);
}
