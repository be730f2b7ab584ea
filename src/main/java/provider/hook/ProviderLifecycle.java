/*
 * Contract for starting with a ContentProvider and Lifecycle, then destroying.
 */
package provider.hook;

import android.content.ContentProvider;

import androidx.lifecycle.Lifecycle;

import androidx.annotation.NonNull;

public interface ProviderLifecycle {
    void initWithLifecycle(@NonNull ContentProvider provider, @NonNull Lifecycle lifecycle);

    void destroy();
}
