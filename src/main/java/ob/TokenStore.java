/*
 * Gets and sets a token; the getter may return null, and the setter requires non-null.
 */
package ob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TokenStore {
    @Nullable
    String getToken();

    void setToken(@NonNull String token);
}
