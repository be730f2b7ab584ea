package ob;

import androidx.annotation.Nullable;

/**
 * Hears how an asynchronous step ended: initAsync (value: the app id, or why it failed), a
 * HeaderProvider whose headers are ready later, a resolved value.
 */
public interface InitCallback {
    void onResult(boolean success, @Nullable String value);
}
