package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's transaction handle, not its real code; see {@link TX}.
 */
public class TXHandle implements AutoCloseable {

    final List<Runnable> undo = new ArrayList<>();

    /** The open transaction a required handle joined; null for one of its own. */
    private final TXHandle joined;

    private boolean rollback;

    TXHandle(TXHandle joined) {
        this.joined = joined;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (joined != null) {
            return;
        }
        TX.closed(this);
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
    }
}
