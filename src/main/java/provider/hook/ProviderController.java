/*
 * Lets a caller hand in a provider source and later drop it.
 */
package provider.hook;

import androidx.annotation.NonNull;

public interface ProviderController {
    void attachProvider(@NonNull ProviderSource provider);

    void detachProvider();
}
