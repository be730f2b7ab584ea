/*
 * Receives either a nullable JSON response or a nullable failure message.
 */
package ob;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ResponseListener {
    void onResponse(@Nullable JSONObject jsonObject);

    void onFailure(@Nullable String msg);
}
