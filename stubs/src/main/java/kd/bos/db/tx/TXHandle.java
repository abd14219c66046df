// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * 事务句柄：关闭时未标记回滚则通知提交监听。
 */
public class TXHandle implements AutoCloseable {
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    void addCommitListener(CommitListener listener) {
        listeners.add(listener);
    }

    /**
     * A rollback in this stub only stops the commit listeners, and no write made through DB is
     * undone, unlike a real transaction.
     */
    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        if (!rollback) {
            for (CommitListener listener : listeners) {
                listener.onCommitted();
            }
        }
    }
}
