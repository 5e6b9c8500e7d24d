package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host's transactions, not their real code: requiresNew opens a transaction of
 * its own, required joins the innermost open one (or opens one). A store change is kept by the
 * innermost open transaction and undone when that one closes marked for rollback.
 */
public final class TX {

    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    private TX() {
    }

    public static TXHandle required() {
        return OPEN.isEmpty() ? requiresNew() : new TXHandle(OPEN.peek());
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        OPEN.push(handle);
        return handle;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /**
     * Host side: how to undo a store change just made.
     */
    public static void onRollback(Runnable undo) {
        if (!OPEN.isEmpty()) {
            OPEN.peek().undo.add(undo);
        }
    }

    static void closed(TXHandle handle) {
        OPEN.remove(handle);
    }
}
