// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * In this stub no database transaction is opened, unlike the platform's TX.requiresNew; the
     * handle only gathers commit listeners until it is closed.
     */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    /** 在当前事务提交后执行；没有事务时立即执行 */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = OPEN.get().peek();
        if (current == null) {
            listener.onCommitted();
        } else {
            current.addCommitListener(listener);
        }
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
