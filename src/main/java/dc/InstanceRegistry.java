/*
 * Keeps one instance per app id in a concurrent map. put replaces any earlier entry, while remove
 * drops an entry only if it still maps to the given instance, so an older instance never removes a
 * newer one.
 */
package dc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ob.AppLogInstance;

/** The initialized instances, by app id. */
public final class InstanceRegistry {
    private static final Map<String, AppLogInstance> INSTANCES = new ConcurrentHashMap<>();

    public static AppLogInstance get(String appId) {
        return INSTANCES.get(appId);
    }

    static void put(String appId, AppLogInstance instance) {
        INSTANCES.put(appId, instance);
    }

    static void remove(String appId, AppLogInstance instance) {
        INSTANCES.remove(appId, instance);
    }
}
