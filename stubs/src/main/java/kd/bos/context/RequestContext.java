// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.context;

/**
 * 当前请求的用户上下文，由宿主设置。
 */
public class RequestContext {
    /**
     * All threads share this one context in this stub, unlike the platform, which keeps a separate
     * context for each request thread.
     */
    private static RequestContext current = new RequestContext();
    private String userId;
    private String userName;
    private String traceId;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
