/*
 * Returns extra headers, possibly null, given an InitCallback; AppLog.setHeaderInjector installs
 * it.
 */
package ob;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface HeaderProvider {
    @Nullable
    HashMap<String, String> provideHeaders(@NonNull InitCallback callback);
}
