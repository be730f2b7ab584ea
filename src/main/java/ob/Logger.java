/*
 * Receives log messages, each with an optional throwable.
 */
package ob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Logger {
    void log(@NonNull String msg, @Nullable Throwable e);
}
