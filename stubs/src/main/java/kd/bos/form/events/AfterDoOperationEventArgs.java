// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * After an operation ran on a page: its operate key.
 */
public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
