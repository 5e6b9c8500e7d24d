package kd.tmc.fbp.common.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the treasury base layer, not its real code: one lock per bill id, entity and key;
 * a second request before the release is refused.
 */
public class MutexServiceHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean request(String id, String entityName, String key) {
        return HELD.add(id + "|" + entityName + "|" + key);
    }

    public static void release(String id, String entityName, String key) {
        HELD.remove(id + "|" + entityName + "|" + key);
    }
}
