/*
 * Applies a per-task display and edit configuration to a bill form opened from a task pool.
 * initialize records the view's status once, and afterBindData reads the task ID and pool type
 * from the show parameters. afterBindData then calls getBillAttriConfig, which chains three
 * single-row queries (task or task history, then task_taskbill, then task_taskbill_child) and
 * parses a JSON list into entries keyed by ctrlapnumber. Each entry is routed by ctrlaptype to the
 * field, toolbar/button or label/image handler. Toolbar entries are only collected into two sets,
 * which are applied afterwards by walking the control tree. billStatus, the sb log buffer and the
 * lazily fetched clientViewProxy are shared across these calls.
 */
package kd.bos.ext.ssc.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @title： 任务池业务单据控件界面控制表单插件
 *
 */
public class BillAttributeControlFormPlugin extends AbstractBillPlugIn {
    public static final Log log = LogFactory.getLog(BillAttributeControlFormPlugin.class);
    /**
     * Fetched from the view on first need in unlockField and reused for later entry-column
     * unlocks.
     */
    private IClientViewProxy clientViewProxy = null;
    /**
     * 单据状态
     */
    private OperationStatus billStatus = null;
    /**
     * Pool type codes compared with the pooltype parameter: "1" is the only value that allows
     * fields to be unlocked, and "2" switches the query to the task history entity.
     */
    private String processing = "1";
    private String complete = "2";
    /**
     * Collects the keys of hidden toolbars for one log line; it lives on the instance, so a second
     * afterBindData on the same plugin keeps appending to the same text.
     */
    private StringBuilder sb = new StringBuilder("billattributecontrol: ");

    /**
     * 初始化时记录单据状态
     */
    @Override
    public void initialize() {
        super.initialize();
        // The status is captured only once per plugin instance, so later status changes of the
        // view are not seen by the checks below.
        if (billStatus == null) {
            BillView view = (BillView) this.getView();
            billStatus = view.getStatus();
        }
    }

    /**
     * 绑定数据后，按任务配置控制字段、工具条、标签和图片的显示与编辑
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter showParam = this.getView().getFormShowParameter();
        String taskID = (String) showParam.getCustomParam("taskID");
        String pooltype = (String) showParam.getCustomParam("pooltype");
        String pooltype_mytask = (String) showParam.getCustomParam("pooltype-mytask");
        // pooltype wins when non-empty; pooltype-mytask is only the fallback.
        String pooltypeTemp = StringUtils.isNotEmpty(pooltype) ? pooltype : pooltype_mytask;
        if (StringUtils.isEmpty(taskID) || StringUtils.isEmpty(pooltypeTemp)) {
            log.error(String.format("异常：taskID=%s, billStatus=%s, pooltype=%s, pooltype_mytask=%s", taskID, billStatus.name(), pooltype, pooltype_mytask));
            // Returning here skips everything below, so no toolbar is hidden and titlepanelflex
            // stays visible.
            return;
        }

        log.info(String.format("start invoke getBillAttriConfig(), taskID=%s, billStatus=%s, pooltype=%s, pooltype_mytask=%s", taskID, billStatus.name(), pooltype, pooltype_mytask));


        Set<String> needDisplayTbs = new HashSet<>(8);
        Set<String> needHideTbItems = new HashSet<>(8);
        // Any of these four control types is treated as a toolbar or toolbar button rather than a
        // field.
        List<String> ctrlApTypes = Arrays.asList("AdvConToolbarAp", "BarItemAp", "MBarItemAp", "AdvConBarItemAp");
        Map<String, Object> billAttriConfig = getBillAttriConfig(taskID, pooltypeTemp);
        for (Map.Entry<String, Object> attriInfoEntry : billAttriConfig.entrySet()) {
            Map<String, Object> AttriInfo = (Map<String, Object>) attriInfoEntry.getValue();
            String ctrlApNum = (String) AttriInfo.get("ctrlapnumber");
            boolean hasPoint = false;
            // A dotted number marks a toolbar item and is cut to its last segment, e.g.
            // "tbmain.bar_save" becomes "bar_save" with hasPoint true; an undotted number names a
            // whole toolbar.
            if (ctrlApNum.indexOf('.') >= 0) {
                int pointIndex = ctrlApNum.lastIndexOf('.');
                ctrlApNum = ctrlApNum.substring(pointIndex + 1);
                hasPoint = true;
            }
            // Both flags are unboxed from the parsed JSON, so each entry must carry boolean hide
            // and modify values.
            boolean hide = (boolean) AttriInfo.get("hide"); // 是否隐藏
            boolean modify = (boolean) AttriInfo.get("modify"); // 是否可编辑
            String ctrlApType = (String) AttriInfo.get("ctrlaptype");
            if ("field".equals(ctrlApType)) { // 字段控制
                fieldApControl(pooltypeTemp, ctrlApNum, hide, modify);
            } else if (ctrlApTypes.contains(ctrlApType)) { // 工具条和按钮
                btnOrToolBarApHandle(needDisplayTbs, needHideTbItems, ctrlApNum, hasPoint, hide);
            } else if ("labelorimage".equals(ctrlApType)) { // 标签和图片控制
                LabelOrImageApControl(ctrlApNum, hide);
            }
        }

        // 隐藏工具条
        List<Control> ctrlList = Collections.singletonList(this.getView().getRootControl());
        // With an empty or toolbar-free configuration, needDisplayTbs is empty and every toolbar
        // in the tree is hidden.
        loopAndHideToolBar(ctrlList, needDisplayTbs);
        log.info(sb.toString());
        // Item hiding is skipped in VIEW status because loopAndHideToolBar has already hidden
        // every toolbar there.
        if (!OperationStatus.VIEW.equals(billStatus)) {
            hideToolBarItem(needHideTbItems);
        }
        // 隐藏单据头中的单据编号固定布局，只显示状态布局
        this.getView().setVisible(Boolean.FALSE, "titlepanelflex");
    }

    /**
     * 从任务表中获取任务类型，通过(任务ID、任务池状态、任务类型)从任务单据子表获取任务字段控件配置信息(json格式)
     *
     * @param taskID
     * @param poolType
     */
    private Map<String, Object> getBillAttriConfig(String taskID, String poolType) {
        Map<String, Object> billAttriConfMap = new HashMap<>(16);

        // Class.toString adds a "class " prefix; the suffixes 1, 2 and 3 give each of the three
        // queries its own key.
        String algoKey = BillAttributeControlFormPlugin.class + ".getBillAttriConfig()";
        // Only "2" reads task_taskhistory; any other pool type reads task_task.
        String entityName = poolType.equals(complete) ? "task_taskhistory" : "task_task"; // 1-处理中，2-已完成

        // 查询所有的 billtype和岗位(tasktypeid)
        Long billType = 0L;
        Long taskTypeId = 0L;

        // Long.valueOf throws NumberFormatException when taskID is not numeric.
        QFilter taskIdFil = new QFilter("id", "=", Long.valueOf(taskID));
        QFilter poolTypeFil = new QFilter("pooltype", "=", poolType);
        QFilter[] qFilters = { taskIdFil, poolTypeFil };
        // Each query is limited to one row; if more came back, the loop would keep the last one.
        try (DataSet taskSet = QueryServiceHelper.queryDataSet(algoKey + "1", entityName, "id,billtype,tasktypeid",
                qFilters, null, 1)) {
            for (Row row : taskSet) {
                billType = row.getLong("billtype");
                taskTypeId = row.getLong("tasktypeid");
            }
        }
        // A zero here means no matching task row (or a zero column), and the empty map returned
        // makes the caller hide all toolbars.
        if (billType == 0L || taskTypeId == 0L) {
            log.error(String.format("异常：taskID=%s, poolType=%s, billType=%s, taskTypeId=%s", taskID, poolType, billType,
                    taskTypeId));
            return billAttriConfMap;
        }

        //  再根据billType、taskTypeId 从任务单据关系基础资料表中，获取子单据id(childpkid)
        Long childpkid = 0L;
        QFilter billIdFil = new QFilter("id", "=", billType);
        QFilter taskTypeIdFil = new QFilter("entryentity.tasktype", "=", taskTypeId);
        QFilter[] qFilters2 = { billIdFil, taskTypeIdFil };
        try (DataSet taskBillSet = QueryServiceHelper.queryDataSet(algoKey + "2", "task_taskbill",
                "id,entryentity.childpkid childpkid", qFilters2, null, 1)) {
            for (Row row : taskBillSet) {
                childpkid = row.getLong("childpkid");
            }
        }
        if (childpkid == 0L) {
            log.error(String.format("异常：taskID=%s, poolType=%s, billType=%s, taskTypeId=%s, childpkid=%s", taskID, poolType,
                    billType, taskTypeId, childpkid));
            return billAttriConfMap;
        }

        // 再根据子单据id(childpkid) 从多据单据基础资料(task_taskbill_child)中，获取任务字段控件配置信息json
        String billAttriConf = "";
        String billAttriConfJson = "";
        QFilter childIdFil = new QFilter("id", "=", childpkid);
        QFilter[] qFilters3 = { childIdFil };
        try (DataSet childBillSet = QueryServiceHelper.queryDataSet(algoKey + "3", "task_taskbill_child",
                "billattriconfig,billattriconfigjson_tag", qFilters3, null, 1)) {
            for (Row row : childBillSet) {
                billAttriConf = row.getString("billattriconfig");
                billAttriConfJson = row.getString("billattriconfigjson_tag");
            }
        }

        // Only the JSON tag column decides whether a configuration exists.
        if (StringUtils.isEmpty(billAttriConfJson)) {
            log.info(String.format("未配置单据修改权限billAttriConf=%s,billAttriconfJson=%s", taskID, poolType));
            return billAttriConfMap;
        }

        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttriConfJson, Map.class);
        for (Map<String, Object> ctrlApInfo : selectedValue) {
            // Keys are the full ctrlapnumber, dots included; if two entries share a number, the
            // later one replaces the earlier.
            billAttriConfMap.put(ctrlApInfo.get("ctrlapnumber").toString(), ctrlApInfo);
        }
        return billAttriConfMap;
    }

    /**
     * 字段控件处理，按规则隐藏或可修改控件
     *
     * @param pooltype
     * @param fieldNumber
     * @param hide
     * @param modify
     */
    private void fieldApControl(String pooltype, String fieldNumber, boolean hide, boolean modify) {
        // Looked up by the number after dot stripping; entryKey stays null for anything that is
        // not a FieldEdit.
        Control ctrlAp = this.getControl(fieldNumber);
        String entryKey = null;
        if (ctrlAp instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) ctrlAp;
            entryKey = field.getEntryKey();
        }

        // Unlocking needs all three conditions: the entry allows modify, the bill is in EDIT
        // status, and the pool is "1" (processing).
        if (modify && OperationStatus.EDIT.equals(billStatus) && processing.equals(pooltype)) {
            if (StringUtils.isEmpty(entryKey)) {
                unlockField(fieldNumber, null);
            } else {
                Control entryCtrlAp = this.getControl(entryKey);
                // Fields inside a card entry are unlocked through control metadata like header
                // fields; other entry fields are unlocked as a column of the entry control.
                if (entryCtrlAp instanceof CardEntry) {
                    unlockField(fieldNumber, null);
                } else {
                    unlockField(fieldNumber, entryKey);
                }
            }
            this.getView().setEnable(Boolean.TRUE, fieldNumber); // 界面设置控件可输入
        }

        // Hiding is applied whatever the status or pool type, and after any unlock above.
        if (hide) {
            this.getView().setVisible(Boolean.FALSE, fieldNumber);
        }
    }

    /**
     * 按钮和工具条控件处理，直接按规则隐藏
     *
     * @param billStatus
     * @param ctrlApNumber
     * @param hide
     */
    private void btnOrToolBarApControl(String billStatus, String ctrlApNumber, boolean hide) {
        // Only hides when hide is true; the billStatus parameter is not consulted.
        if (hide) {
            this.getView().setVisible(Boolean.FALSE, ctrlApNumber);
        }
    }

    /**
     * 工具条 + 普通按钮 工具条分组按钮 + 工具条分组普通按钮 的大块处理
     *
     * @param needDisplayTbs
     * @param needHideTbItems
     * @param ctrlApNum
     * @param hasPoint
     * @param hide
     */
    private void btnOrToolBarApHandle(Set<String> needDisplayTbs, Set<String> needHideTbItems, String ctrlApNum,
                                      boolean hasPoint, boolean hide) {
        // Only two cases record anything: a visible whole toolbar goes to the display set, and a
        // hidden dotted item goes to the hide set. A hidden whole toolbar needs no entry because
        // leaving it out of needDisplayTbs already hides it, and a visible item is left alone.
        if (!hasPoint && !hide) {
            needDisplayTbs.add(ctrlApNum);
        }
        else if (hasPoint && hide) {
            needHideTbItems.add(ctrlApNum);
        }
    }

    /**
     * 标签和图片控制
     *
     * @param ctrlApNumber
     * @param hide
     */
    private void LabelOrImageApControl(String ctrlApNumber, boolean hide) {
        // Hidden labels and images are not touched; this handler only forces non-hidden ones to
        // show.
        if (hide) {
            return;
        }

        Control ctrlAp = this.getControl(ctrlApNumber);
        // Controls of any other type with this number are ignored.
        if (ctrlAp instanceof Label || ctrlAp instanceof Image) {
            setCtrlMetadataVisible(ctrlApNumber);
            this.getView().setVisible(Boolean.TRUE, ctrlApNumber);
        }
    }

    /**
     * 解锁界面中被锁定的字段，设置为可编辑
     *
     * @param fieldNumber
     * @param entryKey
     */
    private void unlockField(String fieldNumber, String entryKey) {
        // A null or empty entryKey means a header field or a card-entry field, unlocked through
        // control metadata.
        if (StringUtils.isEmpty(entryKey)) {  // 没有所属分录的字段
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("l", 0); // 0-解锁； 1-锁定
            this.getView().updateControlMetadata(fieldNumber, prop);
        } else { // 有所属分录的字段，通过分录控件设置列属性
            // The proxy is needed only for entry columns, so it is requested the first time one is
            // unlocked.
            if (clientViewProxy == null) {
                clientViewProxy = this.getView().getService(IClientViewProxy.class);
            }
            // Sets the lock property of one column inside the entry control, since the column has
            // no control metadata of its own to update.
            clientViewProxy.invokeControlMethod(entryKey, "setColProp", new Object[] { fieldNumber, "l", 0 });
        }

    }

    /**
     * 设置标签和图片是显示
     *
     * @param ctrlApNumber
     */
    private void setCtrlMetadataVisible(String ctrlApNumber) {
        // An empty number is skipped, so no metadata update is sent without a key.
        if (StringUtils.isNotEmpty(ctrlApNumber)) {
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("vi", 0x3F); // 63	111111 各显示设备类型均显示
            this.getView().updateControlMetadata(ctrlApNumber, prop);
        }
    }

    /**
     * Depth-first walk from the root control. Toolbars are hidden unless kept by isNeedHide,
     * containers are recursed into, and other controls are ignored.
     */
    private void loopAndHideToolBar(List<Control> ctrlList, Set<String> needDisplayTbs) {
        if (ctrlList == null || ctrlList.size() == 0) {
            return;
        }

        Iterator<Control> it = ctrlList.iterator();
        while (it.hasNext()) {
            Control control = it.next();
            String key = control.getKey();
            // pagepanel is always hidden, and continue stops the walk from descending into its
            // children.
            if ("pagepanel".equals(key)) {
                this.getView().setVisible(Boolean.FALSE, "pagepanel");
                continue;
            }
            if (control instanceof Toolbar) {
                if (isNeedHide(needDisplayTbs, key)) {
                    sb.append(key).append(";");
                    this.getView().setVisible(Boolean.FALSE, key);
                }
            } else if (control instanceof Container) {
                // getItems of a container feeds the same walk, so nested toolbars at any depth are
                // reached.
                loopAndHideToolBar(((Container) control).getItems(), needDisplayTbs);
            }
        }
    }

    private boolean isNeedHide(Set<String> needDisplayTbs, String key) {
        // In VIEW status this is true for every toolbar; otherwise only toolbars absent from the
        // display set are hidden.
        if (OperationStatus.VIEW.equals(billStatus) || !needDisplayTbs.contains(key)) {
            return true;
        }
        return false;
    }

    /**
     * 隐藏工具条中相应菜单ApNumber的集合
     *
     * @param needHideTbItems
     */
    private void hideToolBarItem(Set<String> needHideTbItems) {
        // All collected item keys are hidden in one varargs setVisible call, and an empty set
        // sends nothing.
        if (needHideTbItems.size() > 0) {
            this.getView().setVisible(Boolean.FALSE, needHideTbItems.toArray(new String[needHideTbItems.size()]));
        }
    }
}
