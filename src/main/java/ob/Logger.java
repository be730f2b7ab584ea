package ob;

import n.NonNull;
import n.Nullable;

public interface Logger {
    /**
     * The Throwable is nullable, so messages may arrive without an exception.
     */
    void log(@NonNull String msg, @Nullable Throwable e);
}
