/*
 * Applies a per-control display configuration, passed in as a JSON custom show parameter, to the
 * bill form once its data is bound. afterBindData keys each config entry by its control number and
 * handles it by control type: fields and labels or images are changed at once, while toolbars and
 * toolbar items are first sorted into a display set and a hide set. A recursive walk from the root
 * control then hides every toolbar that is not in the display set, or every toolbar when the
 * status recorded in initialize is VIEW. Menu items in the hide set are hidden afterwards, except
 * in VIEW status.
 */
package kd.bos.ext.ssc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @title： 业务单据控件界面控制表单插件（适用各个单据的控制，不仅限任务池）
 *
 */
public class BillAttributeControlV2FormPlugin extends AbstractFormPlugin {
    private final static Log log = LogFactory.getLog(BillAttributeControlV2FormPlugin.class);
    private IClientViewProxy clientViewProxy = null;
    /**
     * 单据状态
     */
    private OperationStatus billStatus = null;
    /**
     * 全部修改权限
     */
    private boolean globalModify = false;

    /**
     * 初始化时记录单据状态
     */
    @Override
    public void initialize() {
        super.initialize();
        // The status is recorded only while still null, so a later call to initialize keeps the
        // first value.
        if (billStatus == null) {
            billStatus = getView().getFormShowParameter().getStatus();
        }
    }

    /**
     * 绑定数据后，按传入的配置控制字段、工具条、标签和图片的显示
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A missing isQualityTask parameter counts as false; when it is true, hide flags come from
        // qualitytaskhide instead of hide.
        boolean isQualityTask = formShowParameter.getCustomParam("isQualityTask") == null ? false
                : (Boolean) formShowParameter.getCustomParam("isQualityTask");
        String billAttributeConfigJSON = (String) formShowParameter.getCustomParam("billAttributeConfig");

        List<Map<String, Object>> configList = new ArrayList<>(10);
        // With no config, the list stays empty and the display set stays empty, so the toolbar
        // walk below hides every toolbar on the form.
        if (StringUtils.isNotEmpty(billAttributeConfigJSON)) {
            configList = SerializationUtils.fromJsonStringToList(billAttributeConfigJSON, Map.class);
        }

        Map<String, Object> configMap = new HashMap<>(16);
        for (Map<String, Object> ctrlApInfo : configList) {
            // Entries are keyed by control number, so when two entries share a number the later
            // one replaces the earlier.
            configMap.put(ctrlApInfo.get("ctrlapnumber").toString(), ctrlApInfo);
        }

        Set<String> needDisplayTbs = new HashSet<>(8);
        Set<String> needHideTbs = new HashSet<>(8);

        for (Map.Entry<String, Object> entry : configMap.entrySet()) {
            Map<String, Object> config = (Map<String, Object>) entry.getValue();
            String ctrlApNumber = (String) config.get("ctrlapnumber");
            boolean hasPoint = false;
            // A dotted number names a toolbar item: for example, tbmain.bar_submit becomes
            // bar_submit with hasPoint true, while a plain number names a toolbar.
            if (ctrlApNumber.indexOf('.') >= 0) {
                int pointIndex = ctrlApNumber.lastIndexOf('.');
                ctrlApNumber = ctrlApNumber.substring(pointIndex + 1);
                hasPoint = true;
            }

            String hideKey = isQualityTask ? "qualitytaskhide" : "hide";
            String ctrlApType = (String) config.get("ctrlaptype");
            List<String> ctrlApTypes = Arrays.asList("AdvConToolbarAp", "BarItemAp", "MBarItemAp", "AdvConBarItemAp");
            if ("field".equals(ctrlApType)) {
                // modify属性不存在时取默认值false
                boolean modify = !isQualityTask && (boolean) config.getOrDefault("modify", false);

                boolean hide = (boolean) config.getOrDefault(hideKey, false);
                setFieldApVisibleAndEnable(ctrlApNumber, modify, hide);
            } else if (ctrlApTypes.contains(ctrlApType)) {
                // Unlike fields and labels, toolbar entries with no hide flag default to hidden.
                boolean hide = (boolean) config.getOrDefault(hideKey, true);
                extractHideOrDisplay(needDisplayTbs, needHideTbs, ctrlApNumber, hasPoint, hide);
            } else if ("labelorimage".equals(ctrlApType)) {
                boolean hide = (boolean) config.getOrDefault(hideKey, false);
                setLabelOrImageVisible(ctrlApNumber, hide);
            }


        }

        // The walk runs after the config loop because it needs the complete display set.
        List<Control> ctrlList = Collections.singletonList(this.getView().getRootControl());
        loopAndHideToolBar(ctrlList, needDisplayTbs);

        // 隐藏工具条中的菜单项
        if (!OperationStatus.VIEW.equals(billStatus) && !needHideTbs.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, needHideTbs.toArray(new String[needHideTbs.size()]));
        }

        // 隐藏单据头中的单据编号固定布局，只显示状态布局
        this.getView().setVisible(Boolean.FALSE, "titlepanelflex");
    }


    /**
     * 字段控件处理
     *
     * @param fieldNumber
     * @param modify
     * @param hide
     */
    private void setFieldApVisibleAndEnable(String fieldNumber, boolean modify, boolean hide) {
        Control ctrlAp = this.getControl(fieldNumber);
        String entryKey = null;
        if (ctrlAp instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) ctrlAp;
            entryKey = field.getEntryKey();
        }

        // A field is only ever hidden here; a false hide flag leaves its current visibility
        // unchanged.
        if (hide) {
            this.getView().setVisible(Boolean.FALSE, fieldNumber);
        }
    }

    /**
     * 工具条 + 普通按钮 工具条分组按钮 + 工具条分组普通按钮 的大块处理
     *
     * @param needDisplayTbs
     * @param needHideTbs
     * @param ctrlApNumber
     * @param hasPoint
     * @param hide
     */
    private void extractHideOrDisplay(Set<String> needDisplayTbs, Set<String> needHideTbs, String ctrlApNumber,
                                      boolean hasPoint, boolean hide) {
        // Only two of the four cases need action. A hidden plain toolbar is hidden anyway by the
        // walk, because it is absent from the display set. A dotted item that is not hidden is
        // left as it is.
        if (!hasPoint && !hide) {
            needDisplayTbs.add(ctrlApNumber);
        } else if (hasPoint && hide) {
            needHideTbs.add(ctrlApNumber);
        }
    }

    /**
     * 标签和图片控制
     *
     * @param ctrlApNumber
     * @param hide
     */
    private void setLabelOrImageVisible(String ctrlApNumber, boolean hide) {
        // Hidden labels and images are left untouched; only a non-hidden Label or Image is forced
        // visible.
        if (hide) {
            return;
        }

        Control ctrlAp = this.getControl(ctrlApNumber);
        if (ctrlAp instanceof Label || ctrlAp instanceof Image) {
            // The metadata is updated before setVisible so that the control is enabled for every
            // device type as well as shown.
            setCtrlMetadataVisible(ctrlApNumber);
            this.getView().setVisible(Boolean.TRUE, ctrlApNumber);
        }
    }

    /**
     * 设置标签和图片是显示
     *
     * @param ctrlApNumber
     */
    private void setCtrlMetadataVisible(String ctrlApNumber) {
        if (StringUtils.isNotEmpty(ctrlApNumber)) {
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("vi", 0x3F); // 63	111111 各显示设备类型均显示
            this.getView().updateControlMetadata(ctrlApNumber, prop);
        }
    }

    /**
     * Descends recursively through containers and hides toolbars. A toolbar stays visible only
     * outside VIEW status and only when its key is in needDisplayTbs. Controls that are neither
     * toolbars nor containers are ignored.
     */
    private void loopAndHideToolBar(List<Control> ctrlList, Set<String> needDisplayTbs) {
        if (ctrlList == null || ctrlList.size() == 0) {
            return;
        }

        for (Control control : ctrlList) {
            String key = control.getKey();
            if ("pagepanel".equals(key)) {
                this.getView().setVisible(Boolean.FALSE, "pagepanel");
                // The continue skips the children of pagepanel, since hiding the panel already
                // hides everything inside it.
                continue;
            }
            if (control instanceof Toolbar) {
                if (OperationStatus.VIEW.equals(billStatus) || !needDisplayTbs.contains(key)) {
                    this.getView().setVisible(Boolean.FALSE, key);
                }
            } else if (control instanceof Container) {
                loopAndHideToolBar(((Container) control).getItems(), needDisplayTbs);
            }
        }
    }
}
