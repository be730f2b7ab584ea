/*
 * Supplies a non-null ContentProvider whenever asked.
 */
package provider.hook;

import android.content.ContentProvider;

import androidx.annotation.NonNull;

public interface ProviderSource {
    @NonNull
    ContentProvider getProvider();
}
