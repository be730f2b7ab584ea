/*
 * Listener interface whose single method receives an ActionEvent carrying only a nullable string
 * value; AppLog installs implementations for uploads and actions.
 */
package ob;

import n.Experimental;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 上传数据的响应监听
 *
 */
public interface ActionListener {
    @Experimental
    void onAction(@NonNull ActionEvent event);

    final class ActionEvent {
        @Nullable
        public final String value;

        public ActionEvent(@Nullable String value) {
            this.value = value;
        }
    }
}
