// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.entity.param;

/**
 * 应用参数的定位：应用、视图类型、组织、账簿。
 */
public class AppParam {
    private String appId;
    private String viewType;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }
}
