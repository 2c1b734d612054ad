/* Stand-in for the platform's mutex service: in-process locks on "entity/operation/id". */
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public final class MutexHelper {
    private static final Set<String> LOCKS = new HashSet<>();

    private MutexHelper() {
    }

    /** Takes the lock; false when it is already taken. */
    public static synchronized boolean require(String entity, String operation, String id) {
        return LOCKS.add(entity + "/" + operation + "/" + id);
    }

    /** Releases the lock; false when it was not taken. */
    public static synchronized boolean release(String entity, String operation, String id) {
        return LOCKS.remove(entity + "/" + operation + "/" + id);
    }

    public static synchronized boolean isLocked(String entity, String operation, String id) {
        return LOCKS.contains(entity + "/" + operation + "/" + id);
    }
}
