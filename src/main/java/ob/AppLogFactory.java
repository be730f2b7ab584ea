package ob;

import dc.InstanceRegistry;
import dc.Utils;

import androidx.annotation.Nullable;

/**
 * Utility class for access to instances of <code>AppLogInstance</code>.
 */
public final class AppLogFactory {
    /**
     * Gets an instance by name. A <code>null</code> reference is
     * returned if the name is empty.
     *
     * @param name the instance to be retrieved
     * @return an instance or <code>null</code>
     */
    @Nullable
    public static AppLogInstance getInstance(String name) {
        // A null or empty name returns null without consulting the registry.
        if (Utils.isEmpty(name)) {
            return null;
        }
        return InstanceRegistry.get(name);
    }
}
