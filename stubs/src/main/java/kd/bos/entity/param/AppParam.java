// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.param;

/**
 * 应用参数的定位：应用与组织。
 */
public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    /**
     * This stub drops viewType and actBookId, while the platform's AppParam keeps both.
     */
    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
