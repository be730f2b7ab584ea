package provider.hook;

import android.content.ContentProvider;

import annotation.NonNull;

/**
 * Supplies a ContentProvider, declared never to be null.
 */
public interface ProviderSource {
    @NonNull
    ContentProvider getProvider();
}
