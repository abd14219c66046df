/*
 * Adds a multi-select field for audit credit deduction items to workflow approval pages. The field
 * is wired up in stages. getEntityType adds a collection property for it to a cloned entity type.
 * onGetControl supplies the edit control. After new data is created, the field is inserted into
 * the extension panel once, if the current task qualifies. beforeF7Select limits the choices
 * through a remote credit service. propertyChanged clears the selection whenever the decision
 * changes. beforeSubmit requires a selection on reject or terminate and passes the chosen ids as
 * workflow variables. State between these steps is shared through page-cache keys:
 * check_credit_result, alreadyLoadCreditControl, entitynumber and auditType.
 */
package kd.bos.ext.fircm.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * Listens for F7 selection on the credit field that the class itself registers and creates at
 * runtime, since that field is not in the form metadata.
 */
public class WorkflowApprovalPageCreditDeductionPlugin extends ApprovalPageTpl implements BeforeF7SelectListener {
    /* 扩展配置面板 */
    private static final String KEY_APFORMFLEXPANEL = "customeparamflexpanel";
    /**
     * One key names the model property, the control, the field appearance and the task's extras
     * flag, so all of them must stay equal.
     */
    private static final String KEY_CREDITCONTROL = "creditcontrol";
    /* 审核信用扣分项基类主键 */
    private static final String CREDITBASEENTITYNUMBER = "fircm_subscorerule";
    /* 失败 */
    private static  final String FAIL = "0";
    /* 缺陷通过 */
    private static final String DEFECT_PASS = "1";
    /* 单据编号Key */
    private static final String ENTITYNUMBER = "entitynumber";
    /* 缓存已加载信用审核控件 */
    private static final String CACHEKEY_ALREADYLOAD_CREDITCONTROL = "alreadyLoadCreditControl";
    /* 二开标准审批页面与处理下拉框 */
    private static final Map<String, String> FORM_APPROVALDEC_MAP = new HashMap<>(4);
    /* 二开标准移动端审批页面单字段样式 */
    private static final Style STYLE = new Style();
    /* 二开标准移动端审批页面单字段样式 边距 */
    private static final Margin MARGIN = new Margin();
    /**
     * Only the top, left and right margins get this value; the bottom margin is left unset.
     */
    private static final String FIFTEEN_PX = "15px";
    /* 二开标准移动端审批页面 填单(旧) */
    private static final LocaleString OLD_MOB_DEAL_PAGE_WIDTH = new LocaleString("100%");
    /* 二开标准移动端审批页面 填单(新) */
    private static final LocaleString NEW_MOB_DEAL_PAGE_WIDTH = new LocaleString("calc(100% - 30px)");

    static {
        // The static block fills the shared margin and style once per class load; STYLE is applied
        // only on the new mobile fill-in page.
        MARGIN.setTop(FIFTEEN_PX);
        MARGIN.setLeft(FIFTEEN_PX);
        MARGIN.setRight(FIFTEEN_PX);
        STYLE.setMargin(MARGIN);
        // Maps a form id to the key of the control holding the decision; forms not listed here
        // fall back to the "auditType" page-cache entry in getChooseAuditType.
        FORM_APPROVALDEC_MAP.put("wf_approvalpage_bac", "combo_decision");
        FORM_APPROVALDEC_MAP.put("wf_approvalpageud_tifull", "designradiogroupfield");
    }

    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
        boolean creditCheck = getCreditLoadCheck(e);

        // Stored as a string because beforeSubmitCustomEvent runs later and reads it back; any
        // value other than "true" skips every submit check there.
        getPageCache().put("check_credit_result", creditCheck ? "true" : "false");

        if (creditCheck) {
            getView().setVisible(true, new String [] {KEY_APFORMFLEXPANEL});
            // 当前页面初次加载展示
            String isAlreadyLoad = getPageCache().get(CACHEKEY_ALREADYLOAD_CREDITCONTROL);
            // The flag stops the field from being inserted twice if this event fires again on the
            // same page.
            if (!"true".equals(isAlreadyLoad)) {
                dynamicAddControl(this.getView());
            }
        }
    }

    /**
     * 在表单提交的时候，是可以进行插件验证，看哪一种类型的审批，是否扣分
     * */
    public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
        String creditCheckStr = getPageCache().get("check_credit_result");
        if ("true".equals(creditCheckStr)) {
            DynamicObjectCollection creditObj = (DynamicObjectCollection) this.getModel().getValue(KEY_CREDITCONTROL);
            // Only reject and terminate force a selection; approval may submit with an empty
            // collection.
            if (("reject".equalsIgnoreCase(e.getDecisionOption().getAuditType())
                || "terminate".equalsIgnoreCase(e.getDecisionOption().getAuditType()))
                && creditObj.isEmpty()) {
                    // Setting cancel together with the message stops the submission and shows the
                    // text to the user.
                    e.setVerifyInformation(ResManager.loadKDString("请选择审核信用扣分项。", "WorkflowApprovalPageCreditDeductionPlugin_0", "bos-ext-ssc", new Object[0]));
                    e.setCancel(true);
                    return;
            }
            // Worked example: two selected rows whose reference ids are 101 and 102 produce
            // creditscorerule "101,102"; audittype carries the raw audit type string.
            if (!creditObj.isEmpty()) {
                Map<String, Object> variables = e.getVariables();
                List<String> creditValueIds = getCreditValues();
                variables.put("creditscorerule", String.join(",", creditValueIds));
                variables.put("audittype", e.getDecisionOption().getAuditType());
                e.setVariables(variables);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The lookup goes through onGetControl, which builds the MulBasedataEdit for this key;
        // without that, no control would exist to attach the listener to.
        BasedataEdit baseData = this.getControl(KEY_CREDITCONTROL);
        baseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit baseData = (BasedataEdit) evt.getSource();
        if (KEY_CREDITCONTROL.equals(baseData.getKey())) {
            // Rule ids come from the credit service, keyed by bill number and the decision code
            // "0", "1" or "". The list is then restricted to rows whose id is in that result.
            List<Long> billRelationSubScoreRule = getScoreRule(getPageCache().get(ENTITYNUMBER), getChooseAuditType());
            QFilter typeFil = new QFilter("id","in", billRelationSubScoreRule);
            ListShowParameter listShowParam = (ListShowParameter) evt.getFormShowParameter();
            listShowParam.getListFilterParameter().setQFilters(Collections.singletonList(typeFil));
        }
    }

    /**
     * 更新审核信用扣分项的值
     * */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        String propName = e.getProperty().getName();

        if (propName.equals("combo_decision")) // 标准同意还是拒绝
        {
            // Clears the selection so that items picked under one decision do not carry over to
            // another; the two property names match the values in FORM_APPROVALDEC_MAP.
            dataModel.setValue(KEY_CREDITCONTROL, null);
        }
        else if (propName.equals("designradiogroupfield")) // 标准同意还是拒绝
        {
            dataModel.setValue(KEY_CREDITCONTROL, null);
        }
    }

    /**
     * 获取控件时创建审核信用扣分项控件
     * */
   @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (KEY_CREDITCONTROL.equals(e.getKey())) {
            // 创建控件
            MulBasedataEdit basedataEdit = new MulBasedataEdit();
            // Key and view must both be set so that the control binds to the credit collection
            // property and can reach the page.
            basedataEdit.setKey(KEY_CREDITCONTROL);
            basedataEdit.setView(this.getView());
            e.setControl(basedataEdit);
        }
    }

    /**
     * 扩展模型中的字段配置，来设置实体类型
     * */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // 获取原实体类型
        MainEntityType oldMaintype = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Works on a clone so the original entity type passed in stays unmodified; a clone
            // failure is rethrown wrapped in KDException.
            newMainType = (MainEntityType) oldMaintype.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex,new ErrorCode("LoadCustomControlMetasSample",ex.getMessage()));
        }
        // Must run before setNewEntityType so that the model knows the creditcontrol property when
        // the page loads.
        registBasedataEntityType(newMainType);
        // 更新实体类型
        e.setNewEntityType(newMainType);
    }

    public String getApprovalPageId() {
        return getView().getPageId();
    }

    /**
     * 单据页面标识
     */
    public String getBillPageId() {
        return getPageCache().get("billPageId");
    }


    /**
     * 判断当前是否为PC
     * */
    public boolean isPCShow() {
        // Returns a constant false.
        return false;
    }

    /**
     * 加基础资料的扩展
     * */
    private void registBasedataEntityType(MainEntityType newMainType) {
        // Entry type named after the key; each row holds a pkid plus a reference to one deduction
        // rule.
        DynamicObjectType type = new DynamicObjectType(KEY_CREDITCONTROL);
        type.setDbIgnore(false);
        registerProperties(type);
        MulBasedataProp prop = new MulBasedataProp(KEY_CREDITCONTROL, type);
        prop.setDbIgnore(true);
        // The property itself is not stored (dbIgnore is true); the base entity id points it at
        // the deduction rule entity.
        prop.setBaseEntityId(CREDITBASEENTITYNUMBER);
        prop.setName(KEY_CREDITCONTROL);
        prop.setDbIgnore(true);
        prop.setDisplayName(new LocaleString(ResManager.loadKDString("审核信用扣分项","WorkflowApprovalPageCreditDeductionPlugin_1",
                "bos-ext-ssc",new Object[0])));
        prop.setGroupControl(false);

        // Registered as a collection property, so the model value is a DynamicObjectCollection,
        // which is what beforeSubmitCustomEvent and getCreditValues cast it to.
        newMainType.registerCollectionProperty(prop);
    }

    /**
     * 注册属性
     * */
    private void registerProperties(DynamicObjectType type) {
        // Long primary key for each entry row, with column alias "Fpkid".
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);
        BasedataProp baseProp = new BasedataProp();
        // Loads the rule entity's metadata. Its name becomes the base entity id, and the entity
        // type is set as the complex type so rows expose rule fields such as name.
        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(CREDITBASEENTITYNUMBER);
        baseProp.setBaseEntityId(baseEntityType.getName());
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDisplayProp("name");
        baseProp.setDisplayName(new LocaleString(ResManager.loadKDString("审核信用扣分项","WorkflowApprovalPageCreditDeductionPlugin_1",
                "bos-ext-ssc",new Object[0])));
        baseProp.setEditSearchProp("name");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(baseEntityType);
        // The reference-id property "fbasedataid_id" holds the selected rule's id; getCreditValues
        // reads it by this exact name.
        String refIdKey = "fbasedataid_id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(refIdKey);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);
        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(refIdKey);
        type.registerComplexProperty(baseProp);
        type.registerSimpleProperty(refIdProp);
    }

    /**
     * 动态加载信用字段
     * */
    public void dynamicAddControl(IFormView view) {
        // 加入缓存，标识已加载
        getPageCache().put(CACHEKEY_ALREADYLOAD_CREDITCONTROL, "true");
        // 获取扩展面板
        Container container = view.getControl(KEY_APFORMFLEXPANEL);
        // The loaded flag is already set at this point, so if the panel is missing the field will
        // not be added later on the same page.
        if (container != null) {
            FieldAp fieldAp = createDynamicFieldAp();
            List<Map<String, Object>> items = new ArrayList<>();
            // createControl turns the appearance into control metadata that addControls renders
            // inside the panel.
            items.add(fieldAp.createControl());
            container.addControls(items);
        }
    }

    /**
     * 创建信用字段
     * */
    private FieldAp createDynamicFieldAp() {
        // Id and key equal the model property name, so the rendered field binds to the collection
        // property registered in getEntityType.
        FieldAp fieldAp = new FieldAp();
        // 字段唯一标识
        fieldAp.setId(KEY_CREDITCONTROL);
        // 字段指向的控件标识
        fieldAp.setKey(KEY_CREDITCONTROL);
        // 字段名
        fieldAp.setName(new LocaleString(ResManager.loadKDString("审核信用扣分项","WorkflowApprovalPageCreditDeductionPlugin_1",
                "bos-ext-ssc",new Object[0])));
        // 是否触发事件
        fieldAp.setFireUpdEvt(true);
        // 字段类型
        MulBasedataField mulBasedataField = new MulBasedataField();
        mulBasedataField.setId(KEY_CREDITCONTROL);
        mulBasedataField.setKey(KEY_CREDITCONTROL);
        mulBasedataField.setBaseEntityId(CREDITBASEENTITYNUMBER);
        fieldAp.setField(mulBasedataField);

        // Only the two mobile fill-in pages get width or style adjustments; every other form keeps
        // the FieldAp defaults.
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (formId) {
            // 调整扩展字段长度
            case "wf_approvaldealpagemobile":// 旧版移动端填单页面，使用 width 属性调整字段长度
                fieldAp.setWidth(OLD_MOB_DEAL_PAGE_WIDTH);
                break;
            case "wf_approvalopiniondet_mob":// 新版移动端填单页面，使用 width 和 style 属性调整字段长度
                fieldAp.setWidth(NEW_MOB_DEAL_PAGE_WIDTH);
                fieldAp.setStyle(STYLE);
                break;
            default:
                break;
        }
        return fieldAp;
    }

    private List<Long> getScoreRule(String entityNumber, String type) {
        // The remote result is cast unchecked to a list of Long ids for the QFilter "in"
        // condition.
        return (List<Long>) DispatchServiceHelper.invokeBizService("fi", "fircm", "ICreditService",
                "getSubScoreRuleIdsByBillNumAndType", new Object[]{entityNumber, type});
    }

    /**
     * Reads the decision from the form's mapped control, or from the page cache otherwise, and
     * reduces it to a code. Examples: "Reject" lowercases to "reject" and returns "0"; "consent"
     * returns "1"; null or anything else returns "". "reject" is tested first, so it wins.
     */
    private String getChooseAuditType() {
        String formId = this.getView().getFormShowParameter().getFormId();
        String controlKey = FORM_APPROVALDEC_MAP.get(formId);
        String chose;
        if (controlKey != null) {
            chose = (String) this.getModel().getValue(controlKey);
        } else {
            chose = this.getPageCache().get("auditType");
        }
        if (chose == null) {
            return "";
        }
        chose = chose.toLowerCase();

        if (chose.contains("reject")) {
            return FAIL;
        }
        if (chose.contains("approve") || chose.contains("consent")) {
            return DEFECT_PASS;
        }
        return "";
    }


    /**
     * 获取所选的信用审核扣分项，并返回其ID列表
     * */
    private List<String> getCreditValues() {
        // Collects each row's rule id as a string, in collection order.
        DynamicObjectCollection creditValue = (DynamicObjectCollection) this.getModel().getValue(KEY_CREDITCONTROL);
        List<String> creditValueIds = new ArrayList<>();
        for (DynamicObject dynObj : creditValue) {
            creditValueIds.add(dynObj.getString("fbasedataid_id"));
        }
        return creditValueIds;
    }

    /**
     * 返回是否需要加载信用审核
     * */
    private boolean getCreditLoadCheck(AfterCreatNewDataForApprovalCustomEvent e) {
        // Without the extension panel there is nowhere to place the field, so credit checking is
        // off.
        Control control = this.getView().getControl(KEY_APFORMFLEXPANEL);
        if (control == null) {
            return false;
        }
        FlowElement flowElement = e.getFlowElement();
        // 如果任务是加签任务，则不进行加载
        if (flowElement == null || flowElement.isAddSign()) {
            return false;
        }
        AgentTaskHandleContext context = e.getContext();
        if (context == null) {
            return false;
        }
        TaskInfo task = context.getTask();
        if (task == null) {
            return false;
        }
        String category = task.getCategory();
        // Only audit tasks and Yunzhijia assistant tasks can enable credit deduction; every other
        // category returns false.
        switch (category) {
            // 工作流审核和云之家小助手节点均可添加信用扣分
            case "AuditTask":
            case "YunzhijiaTask":
                String taskControl = task.getControl();

                if (StringUtils.isEmpty(taskControl)) {
                    return false;
                }
                // getValueFromMapJson returns null for empty, unparsable or empty-map JSON, so one
                // null check covers all of these cases.
                Map<String, Object> controlMap = getValueFromMapJson(taskControl);
                if (controlMap == null) {
                    return false;
                }
                // 设置的是否节点启用信用审核
                if (!(enableByExtraNode(controlMap, category) // 分配的扩展信用审核节点
                    || enableByCustomParam(controlMap))) // 分配的扩展信用审核配置参数
                {
                    return false;
                }
                // 是否配置了信用审核的相关参数
                return (Boolean) DispatchServiceHelper.invokeBizService("fi","fircm","ICreditService",
                        "isConfigCreditArg",new Object[]{getPageCache().get(ENTITYNUMBER)});
            default:
                return false;
        }
    }

    /**
     * 节点是否启动信用审核任务控制
     * */
    private boolean enableByCustomParam(Map<String, Object> controlMap) {
        // Requires extras to be a Map whose creditcontrol value's string form equals "true"
        // ignoring case, so Boolean true and "TRUE" both pass.
        Object extras = controlMap.get("extras");
        if (extras == null) {
            return false;
        }
        if (!(extras instanceof Map)) {
            return false;
        }
        Map<String, Object> extrasMap = (Map<String,Object>) extras;
        Object credit = extrasMap.get(KEY_CREDITCONTROL);
        return credit != null && "true".equalsIgnoreCase(credit.toString());
    }

    /**
     * 扩展节点是否启动信用审核任务控制
     * */
    private boolean enableByExtraNode(Map<String, Object> controlMap, String nodeType) {
        // extNum must be a List containing the extension id matching the node type; an audit
        // task's list holding only the Yunzhijia id still returns false.
        Object nodeExtAudits = controlMap.get("extNum");
        if (nodeExtAudits == null) {
            return false;
        }
        if (!(nodeExtAudits instanceof List)) {
            return false;
        }
        List<String> nodeExtAuditsList = (List<String>) nodeExtAudits;
        return ("AuditTask".equals(nodeType) && nodeExtAuditsList.contains("fircm_creditApprove#addCreditField"))
                || ("YunzhijiaTask".equals(nodeType) && nodeExtAuditsList.contains("fircm_yzjCreditApprove#addCreditField"));
    }

    /**
     * 将 JSON 转成 Map
     * */
    private Map<String, Object> getValueFromMapJson(String mapJson) {
        if (StringUtils.isEmpty(mapJson)) {
            return null;
        }
        try {
            // Any parse exception is swallowed and yields null, as does an empty or null result.
            Map<String, Object> controlMap  = SerializationUtils.fromJsonString(mapJson, Map.class);
            if (controlMap == null || controlMap.isEmpty()) {
                return null;
            }
            return controlMap;
        } catch (Exception e) {
            return null;
        }
    }

}
