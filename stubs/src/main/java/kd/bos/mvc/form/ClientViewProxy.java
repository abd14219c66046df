// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/**
 * Records every command a plug-in sends to the page's client, in order.
 */
public class ClientViewProxy implements IClientViewProxy {

    /** One command: kind "invokeControlMethod" (key, method, args) or "addAction" (key = action, args = {param}). */
    public static class Call {
        private final String kind;
        private final String key;
        private final String method;
        private final Object[] args;

        public Call(String kind, String key, String method, Object[] args) {
            this.kind = kind;
            this.key = key;
            this.method = method;
            this.args = args;
        }

        public String getKind() {
            return kind;
        }

        public String getKey() {
            return key;
        }

        public String getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }
    }

    private final List<Call> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Call("invokeControlMethod", key, methodName, args));
    }

    @Override
    public void addAction(String actionName, Object param) {
        calls.add(new Call("addAction", actionName, null, new Object[] {param}));
    }

    public List<Call> getCalls() {
        return calls;
    }
}
