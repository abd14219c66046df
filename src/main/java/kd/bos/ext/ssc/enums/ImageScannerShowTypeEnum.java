/*
 * Lists image scanning display types, each carrying the string code that getShowType returns for
 * the scan page, the submit page or none.
 */
package kd.bos.ext.ssc.enums;

/**
 * 影像扫描显示类型
 */
public enum ImageScannerShowTypeEnum {

    /**
     * 扫描页面
     */
    SCANNER("scanner"),
    /**
     * 提交页面
     */
    SUBMITTER("submitter"),
    /**
     * 无
     */
    BLANK("blank");

    private final String showType;

    ImageScannerShowTypeEnum(String showType){
        this.showType = showType;
    }

    public String getShowType() {
        return showType;
    }
}
