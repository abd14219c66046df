// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

/**
 * Commands sent to the page's client.
 */
public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
