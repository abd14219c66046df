/*
 * Drives the toolbar of a shared-service task list. Item clicks and finished list operations are
 * checked against the selected tasks, and then a modal form opens: opinion, decision item, reject
 * reason, pending reason, priority picker, circulation, or batch progress. closedCallBack routes
 * each form's close back by action id, and the work finishes by calling the "ssc"/"task"
 * ITaskService microservice once per task. Handlers share state through the page cache. initialize
 * stores "sscid.id" and "pooltype", and later handlers store "action", "nodeItemId" and the cached
 * task info used for priority changes. The cached pool type decides whether task_task or
 * task_taskhistory is read. Most successful paths end in refreshBillListAp, which reloads the
 * list, clears the selection and asks the parent page to refresh its tree.
 */
package kd.bos.ext.ssc.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.ssc.enums.MsgTypeEnum;
import kd.bos.ext.ssc.enums.TaskPoolTypeEnum;
import kd.bos.ext.ssc.enums.TaskStateEnum;
import kd.bos.ext.ssc.helper.QualityApprovalPendingHelper;
import kd.bos.ext.ssc.helper.TaskApproveHelper;
import kd.bos.ext.ssc.helper.TaskApproveSuccessHelper;
import kd.bos.ext.ssc.pojo.TaskModifyPriority;
import kd.bos.ext.ssc.util.ArtiCheckPointUtil;
import kd.bos.ext.ssc.util.CirculateUtil;
import kd.bos.ext.ssc.util.LogBuildUtil;
import kd.bos.ext.ssc.util.QualityCheckSchemeUtil;
import kd.bos.ext.ssc.util.TaskApprevalPluginUtil;
import kd.bos.ext.ssc.util.TaskQueryServiceHelper;
import kd.bos.ext.ssc.util.ViewFlowchartUtil;
import kd.bos.ext.ssc.util.VoucherUtil;
import kd.bos.ext.ssc.util.WithdrawalSelectorUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 任务列表按钮操作
 * 
 */
public class TaskListButtonPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    /** 日志记录句柄 */
    private static final Log log = LogFactory.getLog(TaskListButtonPlugin.class);

    /**
     * Form id of the single-select decision-item list that openDecisionItemDialog shows before the
     * reject-reason list, when the task has decision items configured.
     */
    private static final String FORM_APPROVALDECISIONITEMRELATION = "task_approvaldecisionitem";

    /**
     * Bill number that pass and noPass refuse. If any selected task's voucher info carries this
     * number, the whole action stops with a tip.
     */
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";

    /**
     * Operation key for approval. getTaskAndApprevalNew turns it into operation "1", and
     * afterApproveSuccess turns "1" back into this key.
     */
    private static final String OPERATIONKEY_PASS = "bar_pass";

    /**
     * Operation key for rejection. It has the same text as ACTION_NOPASS, and
     * openOpinionsAndInnerMsg4Repulse uses it as its close-callback id, so the reject opinion form
     * returns through noPassAction.
     */
    private static final String OPERATIONKEY_NOPASS = "bd_nopass";

    // 不通过弹框
    private static final String FORM_APPROVALWITHDRAWAL = "task_approvalwithdrawal";

    /**
     * Batch threshold. When passAction sees 20 or more ids, it hands the work to the progress form
     * instead of approving inside this request. The same value is sent to that form as
     * "batchcount".
     */
    private static final int BATCHCOUNT = 20;

    private static final String FORM_APPROVALPENDING = "task_approvalpending";
    
    // 审批意见页面标识：0表示通过
    private static final int PARAM_PASS=0;
    //不通过
    private static final int PARAM_NOT_PASS=1;

    /**
     * Bill class and bill type handed over by the launching page. askTaskOp passes both unchanged
     * to the get-task form. They stay null when the launcher did not supply them.
     */
    List<?> billTypeClass;
    Long billType;

    /**
     * Page cache key. modifyTaskPriorityOp stores the JSON of the selected tasks' info under it
     * before opening the priority picker, and modifyPriorityAction reads it back in the later
     * request after the picker closes.
     */
    private static final String SELECTED_TASK_INFO = "selectedTaskInfo";

    @Override
    public void initialize() {
        // Reads the launcher's custom parameters once per page. Every later handler depends on
        // what is cached here: without "sscid.id", afterDoOperation and itemClick ignore all keys.
        // Without a recognised pool type, the page counts as not completed and reads task_task.
        super.initialize();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        /*
         *用于处理环节插件“任务列表”
         */
        // 业务模型和业务单据
        this.billTypeClass = (List<?>) customParams.get("showbillclassid");
        // The casts require the launcher to put a List and a Long under these keys. A value of
        // another type throws ClassCastException here, and the page fails to initialise.
        this.billType = (Long) customParams.get("showbilltype");
        // 共享中心信息
        Object sscIdObject = customParams.get("showsscid");
        if (sscIdObject != null) {
            // The page cache holds strings only, so the id is stored as text. Later code only
            // tests it for emptiness or passes it on as text.
            getPageCache().put("sscid.id", sscIdObject.toString());
        }
        // "process"，处理中
        // "completed"，已完成
        String showpooltype = (String) customParams.get("showpooltype");
        if (showpooltype != null) {
            // Only "process" and "completed" are mapped to pool type values. Any other non-null
            // text is just logged and leaves "pooltype" unset. A missing parameter sets nothing
            // and logs nothing.
            if ("process".equals(showpooltype)) {
                getPageCache().put("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
            } else if ("completed".equals(showpooltype)) {
                getPageCache().put("pooltype", TaskPoolTypeEnum.COMPLETE.getValue());
            } else {
                log.error("处理环节入参错误，process：处理中；completed：已完成");
            }
        }
    }

    /**
     * Item keys that beforeItemClick re-checks for reassignment before the click proceeds. Keys
     * not in this array skip that check entirely.
     */
    private static final String[] itemClickName = {"tk_viewphoto", "tk_rescan", "", "tk_cancelrescan",
        "tk_mytask_pass", "tk_mytask_nopass", "tk_mytask_pause", "tk_cancelpause", "tk_mytask_modifypriority",
        "tk_mytask_viewflowchart", "tk_checkvoucherbtn", "tk_mytask_statetracker", "tk_btncirculation", "tk_circulatelog"};

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before itemClick. The reassignment check runs only outside the completed pool, only
        // when the cached "state" is not a passed or not-passed audit state, and only for listed
        // item keys. The first selected row that TaskQueryServiceHelper.isTaskforcurrentperson
        // flags shows a refresh tip and cancels the click, so itemClick never sees it.
        String itemKey = evt.getItemKey();
        String state = getPageCache().get("state");
        String poolType = getPageCache().get("pooltype");
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            // 校验已经分配中心的任务是否有重分配
            if (!TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
                && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)
                && ArrayUtils.contains(itemClickName, itemKey)) {
                ListSelectedRowCollection selected = this.<BillList> getControl("billlistap").getSelectedRows();
                for (int i = 0; i < selected.size(); i++) {
                    // Appending "" before parsing accepts any key whose text is a number. A key
                    // whose text is not numeric throws NumberFormatException.
                    Long id = Long.valueOf(selected.get(i).getPrimaryKeyValue() + "");
                    // 是否有处理的任务
                    if (TaskQueryServiceHelper.isTaskforcurrentperson(id)) {
                        getView()
                            .showTipNotification(
                                ResManager.loadKDString("此任务已经重分配，请刷新页面。", "MytaskListPlugin_0", "bos-ext-ssc"));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
        // The close item is handled after the reassignment check and for every pool type. It is
        // always cancelled here and forwarded as the "close" operation of the parent page, with no
        // extra variables.
        if ("tk_close".equals(itemKey)) {
            evt.setCancel(true);
            invokeParentOperation("close", null);
        }
    }

    /**
     * 不通过
     */
    private void noPass(String operationKey) {
        // Entry point for both reject variants. The operation key is cached as "action" before any
        // check, because getTaskAndApprevalNew reads it much later to choose the decisionItem code
        // ("repulse" or "repulse_both"). The flow is: checkTaskState, then a single-row rule, then
        // the inquiry-bill check, then either the decision-item dialog or the reject-reason
        // dialog.
        getPageCache().put("action", operationKey);
        @SuppressWarnings("deprecation")
        ListSelectedRowCollection selectedRows = this.<BillList> getControl("billlistap").getSelectedRows();
        // 判断选中的任务的状态
        if (checkTaskState(selectedRows, operationKey)) {
            // The row count is tested after checkTaskState, so a multi-row selection can first be
            // refused by a state tip for any of its rows before the single-row tip appears.
            if (selectedRows.size() > 1) {
                getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一条任务处理。", "MytaskListPlugin_6", "bos-ext-ssc"));
                return;
            }
            // Both reject variants continue under bd_nopass from here on. The only place that
            // still tells them apart is the "action" value cached above.
            String itemKey = OPERATIONKEY_NOPASS;
            Long id = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
            // The singleton list is the only task id list that travels through the decision,
            // reason and opinion dialogs as their "taskids" parameter.
            List<Long> idList = Collections.singletonList(id);
            // 通过id查询任务的关联单据，并处理后续流程
            DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(idList, "task_task");
            if (!CollectionUtils.isEmpty(taskObjs)) {
                for (DynamicObject task : taskObjs) {
                    String billnumber = task.getString("billnumber");
                    if (FORM_DHC_INQUIRYBILL.equals(billnumber)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理。", "MytaskListPlugin_63", "bos-ext-ssc"));
                        return;
                    }
                }
            }
            // 弹出不通过决策项弹框
            List<Long> relationList = TaskApprevalPluginUtil.getDecisionItemId(itemKey, idList);
            // The decision-item dialog opens only when at least one relation exists for bd_nopass
            // and this task. Otherwise the reason list opens directly. Either way it starts with
            // no previous selection, opinion, message or node.
            if (relationList != null && relationList.size() != 0) {
                openDecisionItemDialog(getView(), itemKey, idList, null, null, null, null);
            } else {
                // 弹出不通过原因列表
                openWithDrawalDialog(getView(), itemKey, idList, null, null, null, null, null);
            }
        }
    }

    /**
     * 不通过数据处理
     */
    @SuppressWarnings("unchecked")
    protected void noPassAction(Map<String, Object> params) {
        // Close handler of the reject opinion form, reached through ACTION_NOPASS. It reads
        // everything the dialog chain carried forward. The tasks actually submitted, however, are
        // pkIds from the list's current selection, while the returned "taskids" is used only for
        // the step-back path and the empty check.
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();
        String btnKey = params.get("btnkey") == null ? null : params.get("btnkey").toString();

        List<Long> taskids = (List<Long>)params.get("taskids");
        List<Object> decisionitemids = (List<Object>)params.get("decisionitemids");
        String nodeItemId = (String)params.get("nodeItemId");
        // The node choice is cached before validation so getTaskAndApprevalNew can read it from
        // the page cache. Because of this ordering, a run that stops at a later check still
        // replaces the previously cached value.
        getView().getPageCache().put("nodeItemId", nodeItemId);
        List<Object> withDrawalIds = (List<Object>)params.get("withdrawalids");
        List<Long> pkIds = getSelectedRowIds();
        // Only null counts as missing. An empty opinion or inner message passes this test and is
        // submitted as empty text.
        if (opinion != null && innermsg != null) {
            // 校验单据是否已被删除
            List<String> notExistList = getNotExistsTaskData(pkIds);
            if (!CollectionUtils.isEmpty(notExistList)) {
                // 任务编号为：AP-20190712-00001，AP-20190712-00002 的单据可能已被删除，无法进行审核，请联系管理
                // 员和提单人处理。
                String join = StringUtils.join(notExistList.toArray(), ",");
                getView().showErrorNotification(
                    ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "bos-ext-ssc",
                    join));
                return;
            }
            // 点击上调按钮
            if ("btnup".equalsIgnoreCase(btnKey)) {
                // 弹出 不通过原因列表
                openWithDrawalDialog(getView(), OPERATIONKEY_NOPASS, taskids, decisionitemids, withDrawalIds, opinion,
                    innermsg, nodeItemId);
            } else {
                // With no returned task ids the handler ends silently: no tip and no refresh.
                if (taskids == null || taskids.size() == 0) {
                    return;
                }
                // 提交
                String withdrawal = "";
                // Here the reason ids are read as a fastjson JSONArray, so the dialog must return
                // that type under "withdrawalids". The earlier List read of the same key only
                // forwards the object unchanged.
                JSONArray jsonArray = (JSONArray)params.get("withdrawalids");
                List<Long> rejectIds = jsonArray.toJavaList(Long.class);
                
                // Loads the display names of the chosen reasons. The names are joined into the
                // text that is submitted with each task.
                DynamicObjectCollection rejectInfos = QueryServiceHelper.query("task_withdrawal",
                    "id,name", new QFilter[] {new QFilter("id", "in", rejectIds)});
                // Example: reasons named "A" and "B" give withdrawal "A;B". When no row matches,
                // withdrawal stays "" and is still submitted.
                if (rejectIds != null && rejectInfos.size() > 0) {
                    // 原因的名称拼接
                    withdrawal = String.join(";",
                        rejectInfos.stream().map(item -> item.getString("name"))
                            .collect(Collectors.toList()));
                }
                // Submits every selected task with the joined reason text and the raw reason ids.
                // The decision item is the first of decisionitemids. Submission stops at the first
                // task the service rejects.
                int totalSuccessCount = getTaskAndApprevalNew(OPERATIONKEY_NOPASS, pkIds, opinion, innermsg,
                    decisionitemids, withdrawal, withDrawalIds, getView());
                // 多条任务审核通过，提示操作成功
                if (!CollectionUtils.isEmpty(pkIds) && totalSuccessCount == pkIds.size()) {
                    getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "bos-ext-ssc"));
                }
                refreshBillListAp(true);
                return;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "bos-ext-ssc"));
        }
    }


    /**
     * 通过
     */
    protected void pass() {
        // Entry point for approval. Checks run in order: task states, a single bill type, a single
        // task type, no inquiry bills, and the invoice check-point selection. The first failure
        // shows its own tip and stops, and the opinion form opens only after all of them pass.
        String billnumber = "";

        @SuppressWarnings("deprecation")
        ListSelectedRowCollection selectedRows = this.<BillList> getControl("billlistap").getSelectedRows();
        // Clearing "action" makes getTaskAndApprevalNew send an empty decisionItem. It is cleared
        // before the checks, so a reject that was started earlier no longer affects any later
        // submit.
        getPageCache().put("action", null);
        // 判断选中的任务的状态
        if (checkTaskState(selectedRows, "pass")) {
            // 判断是否都是同一类型的业务单据
            List<Long> taskIdList = new ArrayList<Long>(10);
            Object[] ids = selectedRows.getPrimaryKeyValues();
            for (Object item : ids) {
                // The cast requires Long primary keys. A key of another type throws
                // ClassCastException.
                taskIdList.add((Long)item);
            }
            // A selection mixing business bill types is refused before the task-type check. Both
            // checks are delegated to TaskApprevalPluginUtil.
            if (!TaskApprevalPluginUtil.beforeApprovalValidateBillType(taskIdList)) {
                getView().showTipNotification(ResManager.loadKDString(
                    "您选择的数据中包含不同类型的业务单据,请选择同一类型的业务单据数据。", "MytaskListPlugin_7", "bos-ext-ssc"));
                return;
            }
            // 是否都是同一种类的任务类型
            if (!TaskApprevalPluginUtil.beforeApprovalValidateTaskType(taskIdList)) {
                getView().showTipNotification(
                    ResManager.loadKDString("您选择的数据中包含不同种类的任务类型,请选择同一种类的任务类型数据。", "MytaskListPlugin_8", "bos-ext-ssc"));
                return;
            }
            // 通过id查询任务的关联单据，并处理后续流程
            DynamicObjectCollection taskObjs = VoucherUtil.getTaskVoucherInfos(taskIdList, "task_task");
            if (taskObjs != null && taskObjs.size() > 0) {
                for (DynamicObject task : taskObjs) {
                    billnumber = task.getString("billnumber");
                    if (FORM_DHC_INQUIRYBILL.equals(billnumber)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("选择的任务中包括共享问询工单任务，请选择非共享问询工单任务进行处理。", "MytaskListPlugin_63", "bos-ext-ssc"));
                        return;
                    }
                }
            }
            // 影像任务发票选择限制
            if (!ArtiCheckPointUtil.isArtiCheckPointSelectedOfList(getView(), taskIdList)) {
                return;
            }
            // 开始处理
            this.openOpinionsAndInnerMsg4Pass();
        }
    }

    /**
     * 通过 处理数据
     */
    @SuppressWarnings("unchecked")
    private void passAction(Map<String, Object> params) {
        // Close handler of the approval opinion form, reached through ACTION_PASS. It applies the
        // same null-opinion rule and deleted-bill check as noPassAction. It then either hands off
        // to the batch progress form or submits each selected task inside this request.
        String opinion = params.get("opinion") == null ? null : params.get("opinion").toString();
        String innermsg = params.get("innermsg") == null ? null : params.get("innermsg").toString();

        List<Long> taskids = (List<Long>)params.get("taskids");

        // The tasks approved are the list's current selection, not the ids that were sent to the
        // opinion form.
        List<Long> pkIds = getSelectedRowIds();
        if (opinion != null && innermsg != null) {
            // 校验单据是否已被删除
            List<String> notExistList = getNotExistsTaskData(pkIds);
            if (!CollectionUtils.isEmpty(notExistList)) {
                // 任务编号为：AP-20190712-00001，AP-20190712-00002 的单据可能已被删除，无法进行审核，请联系管理
                // 员和提单人处理。
                String join = StringUtils.join(notExistList.toArray(), ",");
                getView().showErrorNotification(
                    ResManager.loadKDString("编号 %s 的单据可能已删除，无法进行审核，请联系管理员和提单人处理。", "MytaskListPlugin_59", "bos-ext-ssc",
                    join));
                return;
            }

            // An empty selection is tested after the existence check. Empty input therefore yields
            // no missing bills and reaches this tip.
            if (pkIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
                return;
            }
            // 判断是否批量处理
            if (isBatchProcessing(pkIds, taskids)) {
                batchProcessing(OPERATIONKEY_PASS, opinion, innermsg, pkIds, taskids, null, null);
                return;
            }

            // 处理任务
            int totalSuccessCount = getTaskAndApprevalNew(OPERATIONKEY_PASS, pkIds, opinion, innermsg, null, null,
                null, getView());
            // 多条任务审核通过，提示操作成功
            if (!CollectionUtils.isEmpty(pkIds) && totalSuccessCount == pkIds.size()) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "bos-ext-ssc"));
            }
            refreshBillListAp(true);
            return;
        } else {
            getView().showTipNotification(ResManager.loadKDString("请录入审批意见", "MytaskListPlugin_51", "bos-ext-ssc"));
        }
    }

    /**
     * 获取已经被删除的单据编号
     * 
     * @param taskIds
     * @return List<String>
     */
    private List<String> getNotExistsTaskData(List<Long> taskIds) {
        // Finds tasks whose business bill no longer exists. For each task it takes the bill type,
        // looks up the bill entity bound to that type, and asks whether a record with the task's
        // billid exists there. The task number of every miss is returned, in load order. An empty
        // result means all bills were found.
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billtype,billid,pooltype,billnumber";
        DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
        // buildTypeMap reloads all task bill types on every call. Only types with a non-empty
        // bound bill number are in the map.
        Map<Long, String> billTypeMap = buildTypeMap();
        List<String> notExistList = new ArrayList<String>(20);
        for (DynamicObject dyo : taskList) {
            // A bill type with no mapping yields a null entity number, which is passed on to the
            // exists query as it is.
            String metaNum = billTypeMap.get(dyo.getLong("billtype.id"));
            Object billId;
            // 处理id是数字的情况和是文本的情况
            if (kd.bos.util.StringUtils.isNumeric(dyo.getString("billid"))) {
                billId = dyo.getLong("billid");
            } else {
                billId = dyo.getString("billid");
            }
            QFilter idFilters = new QFilter("id", "=", billId);
            boolean exists = QueryServiceHelper.exists(metaNum, new QFilter[] {idFilters});
            if (!exists) {
                notExistList.add(dyo.getString("billnumber"));
            }
        }
        return notExistList;
    }
    /**
     * 检查选中行的状态等
     * 
     * @param selectedRows
     * @return Boolean
     */
    private boolean checkTaskState(ListSelectedRowCollection selectedRows, String operationKey) {
        // Shared validation for pass and both reject variants. It checks, in order: something is
        // selected; the cached state is not finished; then, for every row of every selected task,
        // the task type is allowed, the state fits the operation, and the required fields are
        // present. The first failure shows its tip and returns false. An operation key other than
        // the three handled ones skips only the state rule.
        String state = getPageCache().get("state");
        getTaskEntityFromCache();
        // 判断是否选中了数据
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return false;
        }
        // 判断任务的状态
        if (TaskStateEnum.AUDIT_PASSED.getValue().equals(state)
            || TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)) {
            getView()
                .showTipNotification(ResManager.loadKDString("已完成的任务不在进行审批", "MytaskListPlugin_2", "bos-ext-ssc"));
            return false;
        } else {
            for (int m = 0; m < selectedRows.size(); m++) {
                Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
                // 通过列表数据id查询DataSet
                DynamicObjectCollection col = TaskQueryServiceHelper.getDataMyTasklist(id, false);
                for (int i = 0; i < col.size(); i++) {
                    // 任务类型的是否是质检任务
                    String taskProperty = col.get(i).getString("tasktypeid.qualityjudge");
                    // The tip differs between the two refused task types. Both stop the whole
                    // validation on the first offending row.
                    if ("1".equals(taskProperty)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "bos-ext-ssc"));
                        return false;
                        // 任务类型的是否是办理任务
                    } else if ("4".equals(taskProperty)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("选择的任务中包含“办理任务”，请选择非“办理任务”进行处理。", "TaskListButtonPlugin_5", "bos-ext-ssc"));
                        return false;
                    }
                    String tempState = col.get(i).getString("state");
                    // The image flag only selects the tip's wording. The states that are accepted
                    // do not depend on it.
                    boolean displayImage = col.get(i).getBoolean("billtype.isuseimage");
                    // 判断数据是否是待处理和退回重扫 或 影像提交
                    if ("repulse".equals(operationKey)
                        || "repulse_both".equals(operationKey)) {
                        // Both reject variants accept pending, rescan and image-reupload tasks.
                        // Any other state is refused.
                        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState)
                            && !TaskStateEnum.RESCAN.getValue().equals(tempState)
                            && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
                            if (displayImage) {
                                getView().showTipNotification(ResManager
                                    .loadKDString("只有“待处理”、“退回重扫”、“影像重传”状态的任务才能进行“不通过”操作。", "TaskListButtonPlugin_6",
                                        "ssc-task-formplugin"));
                            } else {
                                getView().showTipNotification(ResManager
                                    .loadKDString("只有“待处理”状态的任务才能进行“不通过”操作。", "TaskListButtonPlugin_7", "ssc-task-formplugin"));
                            }
                            return false;
                        }
                        // 判断数据是否是待处理和影像重传
                    } else if ("pass".equals(operationKey)) {
                        // Approval accepts pending and image-reupload tasks but not rescan ones.
                        // Example: a task in rescan state can be rejected but not approved.
                        if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(tempState)
                            && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(tempState)) {
                            if (displayImage) {
                                getView().showTipNotification(
                                    ResManager.loadKDString("只有“待处理”和“影像重传”状态的任务才能进行“通过”操作。", "TaskListButtonPlugin_1",
                                        "bos-ext-ssc"));
                            } else {
                                getView().showTipNotification(
                                    ResManager.loadKDString("只有“待处理”状态的任务才能进行“通过”操作。", "TaskListButtonPlugin_2", "bos-ext-ssc"));
                            }
                            return false;
                        }
                    }
                    // A row missing its billid, bill type or task type counts as broken data. It
                    // is checked only after the state rule has already passed.
                    if ((col.get(i).get("billid") == null)
                        || (col.get(i).get("billtype") == null)
                        || (col.get(i).get("tasktypeid") == null)) {
                        getView().showTipNotification(
                            ResManager.loadKDString("此任务数据有误。", "MytaskListPlugin_5", "bos-ext-ssc"));
                        return false;
                    }
                }
            }
            // Reached only when every row of every selected task passed all the checks.
            return true;
        }
    }

    /**
     * 打开审批意见和内部处理意见录入页面
     * 
     */
    private void openOpinionsAndInnerMsg4Pass() {
        // Opens the opinion form for approval. It sends only the focused row's id as "taskids" and
        // ispass 0, and its close is routed to passAction through ACTION_PASS.
        @SuppressWarnings("deprecation")
        ListSelectedRow selectedRowInfo = this.<BillList> getControl("billlistap").getCurrentSelectedRowInfo();
        // Going through String.valueOf accepts both Long and numeric text keys. Text that is not
        // numeric throws NumberFormatException.
        long taskId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.setCustomParam("taskids", Collections.singletonList(taskId));
        parameEdit.setCustomParam("ispass", PARAM_PASS);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_PASS);
        parameEdit.setCloseCallBack(closeCallBack);
        getView().showForm(parameEdit);
    }

    /**
     * 打开审批意见和内部处理意见录入页面--不通过
     */
    private void openOpinionsAndInnerMsg4Repulse(String key, List<Object> decisionItemIds, List<Long> taskids,
        List<Object> withDrawalIds, String opinion, String innermsg, String nodeItemId) {
        // Opens the same opinion form for rejection with ispass 1. Everything gathered in the
        // earlier dialogs goes along so the form can return it. The given key becomes both the
        // callback id and the "key" parameter. Called with bd_nopass, the result comes back to
        // noPassAction.
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameEdit.setCloseCallBack(closeCallBack);
        // Null lists are replaced with empty lists, so the form always receives lists. The
        // opinion, message and node id are passed as they are and may be null.
        if (decisionItemIds == null) {
            decisionItemIds = new ArrayList<Object>();
        }
        if (taskids == null) {
            taskids = new ArrayList<Long>();
        }
        if (withDrawalIds == null) {
            withDrawalIds = new ArrayList<Object>();
        }
        parameEdit.setCustomParam("decisionitemids", decisionItemIds);
        parameEdit.setCustomParam("nodeItemId", nodeItemId);
        parameEdit.setCustomParam("taskids", taskids);
        parameEdit.setCustomParam("withdrawalids", withDrawalIds);
        parameEdit.setCustomParam("opinion", opinion);
        parameEdit.setCustomParam("innermsg", innermsg);
        parameEdit.setCustomParam("key", key);
        parameEdit.setCustomParam("ispass", PARAM_NOT_PASS);
        getView().showForm(parameEdit);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after a list operation finishes and dispatches on its key. Nothing happens unless a
        // shared center id was cached by initialize. "repulse" and "nopass" both start the
        // single-variant reject.
        super.afterDoOperation(afterDoOperationEventArgs);
        String sscId = getPageCache().get("sscid.id");
        if (kd.bos.util.StringUtils.isNotEmpty(sscId)) {
            // 获取事件标识
            String key = afterDoOperationEventArgs.getOperateKey();
            switch (key) {
                case "viewflowchart":
                    viewFlowchart();
                    break;
                case "qingview":
                    qingView();
                    break;
                case "statetracker":
                    stateTracker();
                    break;
                case "refresh":
                    refreshBillListAp(true);
                    break;
                case "donothingcir":
                    circulate();
                    break;
                case "donothinglog":
                    circulatelog();
                    break;
                case "pass":
                    pass();
                    break;
                case "repulse":
                case "nopass":
                    noPass("repulse");
                    break;
                case "repulse_both":
                    noPass("repulse_both");
                    break;
                case "pause":
                    pauseOp();
                    break;
                case "cancelpause":
                    cancelPauseOp();
                    // The refresh runs even when cancelPauseOp stopped on a validation tip, so the
                    // list and its selection are reset in either case.
                    refreshBillListAp(true);
                    break;
                case "modifypriority":
                    modifyTaskPriorityOp();
                    break;
                case "ask":
                    askTaskOp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Operation keys that the afterDoOperation path owns. itemClick ignores items bound to one of
     * these so a handler does not run twice for one click.
     */
    private static final String[] opperationName =
        {"refresh", "exportlistbyselectfields", "view", "close", "viewphoto", "rescan", "cancelrescan", "pass",
            "nopass", "repulse_both", "repulse", "pause", "cancelpause", "modifypriority", "ask", "viewflowchart",
            "checkvoucherbtn", "qingview", "statetracker", "donothingcir", "donothinglog"};

    private static final String OPKEY_PASS = "tk_mytask_pass";

    private static final String OPKEY_PAUSE = "tk_mytask_pause";

    private static final String OPKEY_CANCELPAUSE = "tk_cancelpause";

    private static final String OPKEY_MODIFYPRIORITY = "tk_mytask_modifypriority";

    private static final String OPKEY_ASK = "tk_mytask_ask";

    /**
     * A form closed with this id only refreshes the list. It is matched before the null
     * return-data check, so the refresh happens even when the form returned nothing.
     */
    private static final String ACTION_BILLHANDLING1 = "action_billhandling1";

    /**
     * Callback id of the approval opinion form. closedCallBack dispatches it to passAction with an
     * exact match.
     */
    private static final String ACTION_PASS = "action_pass";

    /**
     * Has the same text as OPERATIONKEY_NOPASS. The reject opinion form is opened with that
     * constant as its callback key, so its result matches this id.
     */
    private static final String ACTION_NOPASS = "bd_nopass";

    /**
     * Callback id of the ordinary pending-reason form. Its result goes to pauseActionNew.
     */
    private static final String ACTION_REPENDING = "action_repending";

    /**
     * Callback id of the quality pending-reason form. Its result goes to
     * QualityApprovalPendingHelper.qualityPauseAction, followed by a refresh.
     */
    private static final String ACTION_QC_REPENDING = "action_qc_repending";

    /**
     * Callback id of the priority picker. Its result is the picker's selected-row collection.
     */
    private static final String ACTION_MODIFYPRIORITY = "action_modifypriority";

    /**
     * Callback id of the get-task form. Its result is a map of StringBuffer messages.
     */
    private static final String ACTION_ASKTASK = "action_asktask";

    /**
     * Callback id of the decision-item list. It is matched ignoring case.
     */
    private static final String ACTION_DECISIONITEMDIALOG = "action_decisionitemdialog";

    /**
     * Callback id of the reject-reason list. It is matched ignoring case.
     */
    private static final String ACTION_REWITHDRAWAL = "action_reWithdrawal";

    /**
     * Callback id of the batch progress form. Any non-null result only triggers the completion tip
     * and a refresh.
     */
    private static final String ACTION_BATCHAUDIT = "action_batchAudit";

    /**
     * 点击按钮事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // 关联单据查看和常规按钮处理
        super.itemClick(evt);
        // Handles toolbar items that have no operation key, or whose key is not in opperationName.
        // Items bound to a listed operation are left to afterDoOperation. As there, nothing runs
        // without a cached shared center id.
        String operationKey = evt.getOperationKey();
        // Example: an item bound to operation "pass" is skipped here and handled by
        // afterDoOperation. The item "tk_mytask_pass" with an empty operation key calls pass()
        // from this switch.
        if (!kd.bos.util.StringUtils.isNotEmpty(operationKey) || !ArrayUtils.contains(opperationName, operationKey)) {
            String sscId = getPageCache().get("sscid.id");
            if (kd.bos.util.StringUtils.isNotEmpty(sscId)) {
                // 获取事件标识
                String key = evt.getItemKey();
                switch (key) {
                    case "tk_mytask_viewflowchart":
                        viewFlowchart();
                        break;
                    case "tk_qingviewlist":
                        qingView();
                        break;
                    case "tk_mytask_statetracker":
                        stateTracker();
                        break;
                    case "tk_mytask_exportexcel":
                        // Export is not done here. It re-enters the list as the
                        // "exportlistbyselectfields" operation, which is in opperationName.
                        getView().invokeOperation("exportlistbyselectfields");
                        break;
                    case "tk_refresh":
                        refreshBillListAp(true);
                        break;
                    case "tk_btncirculation":
                        circulate();
                        break;
                    case "tk_circulatelog":
                        circulatelog();
                        break;
                    case "tk_mytask_pass":
                        pass();
                        break;
                    case "tk_mytask_nopass":
                        noPass("repulse");
                        break;
                    case "tk_mytask_pause":
                        pauseOp();
                        break;
                    case "tk_cancelpause":
                        cancelPauseOp();
                        refreshBillListAp(true);
                        break;
                    case "tk_mytask_modifypriority":
                        modifyTaskPriorityOp();
                        break;
                    case "tk_mytask_ask":
                        askTaskOp();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void circulate() {
        // 1.做是否可传阅的校验
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<> ();
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() != 1) {
            getView()
                .showTipNotification(ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1", "bos-ext-ssc"));
            return;
        }
        // 单据类型是否可以传阅
        Map<String, Object> result = CirculateUtil.checkTaskAndCirculateParam(taskIds.get(0), entityName);
        // Unboxing requires a Boolean under "canCirculate". When it is false, the utility's own
        // message is shown.
        if (!(boolean)result.get("canCirculate")) {
            getView().showTipNotification((String)result.get("msg"));
            return;
        }
        // 选中行的任务id
        Long wfTaskId = (Long)result.get("wfTaskId");
        showCirculationPage(wfTaskId);
    }

    private boolean getCirculateParam(DynamicObject taskDyn, String entityName) {
        Long sscId = taskDyn.getLong("sscid");
        QFilter idFilter = new QFilter("sscorg", "=", sscId);
        DynamicObject dyn = QueryServiceHelper.queryOne("ssc_dutymanage", "sscbusinesstype", idFilter.toArray());
        String sscType = dyn == null ? "1" : dyn.getString("sscbusinesstype");
        String wfTaskId = taskDyn.getString("assignid");
        log.info("sscId = {}的共享中心类型为：{}", sscId, sscType);
        if ("1".equals(sscType) || "2".equals(sscType)) {
            return getWfSscTaskNodeCirculate(Long.valueOf(wfTaskId), "task_taskhistory".equals(entityName));
        }
        QFilter bizExtCaseFilter = new QFilter("bizextcase.number", "=", "004");
        QFilter sscTypeFilter = new QFilter("sscbusinesstype", "=", sscType);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        DynamicObject bizExtServiceDo = QueryServiceHelper.queryOne("ssc_bizextservice",
            "id,servicename,methodname,cloudid.number,appid.number",
            new QFilter[] {bizExtCaseFilter, sscTypeFilter, enableFilter});
        if (bizExtServiceDo == null) {
            log.info("MyTaskListPlugin.getCirculateParam()未找到相关业务扩展微服务，参数值默认为false。 sscType = {}，caseNumber = 004",
                sscType);
            return false;
        }
        String serviceName = bizExtServiceDo.getString("servicename");
        String methodName = bizExtServiceDo.getString("methodname");
        String cloudId = bizExtServiceDo.getString("cloudid.number");
        String appId = bizExtServiceDo.getString("appid.number");
        log.info("业务扩展微服务数据：serviceName = {}, methodName = {}, cloudId = {}, appId = {}", serviceName, methodName,
            cloudId, appId);
        if (kd.bos.util.StringUtils.isEmpty(serviceName) || kd.bos.util.StringUtils.isEmpty(methodName)
            || kd.bos.util.StringUtils.isEmpty(cloudId) || kd.bos.util.StringUtils.isEmpty(appId)) {
            return false;
        }
        cloudId = cloudId.toLowerCase();
        boolean canCirculate = false;
        try {
            Object result = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                new Object[] {String.valueOf(wfTaskId)});
            log.info("微服务调用结果：" + result);
            if (result != null) {
                canCirculate = (boolean)result;
            }
        } catch (Exception e) {
            log.error("调用微服务接口异常", e);
        }
        return canCirculate;
    }

    /**
     * 校验当前审批节点是否可以被传阅
     * @param wfTaskId
     * @return boolean
     */
    private boolean getWfSscTaskNodeCirculate(Long wfTaskId, boolean isHistoryTask) {
        // 从工作流中判断是否是该节点可以使用传阅
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
        if (taskInfo != null && StringUtils.isNotBlank(taskInfo.getControl())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = SerializationUtils.fromJsonString(taskInfo.getControl(), Map.class);
            String circulate = (String)map.get("circulate");
            return Boolean.parseBoolean(circulate);
        }
        if (taskInfo == null && isHistoryTask) {
            DynamicObject[] control = BusinessDataServiceHelper.load("wf_hitaskinst", "control",
                new QFilter[] {new QFilter("id", "=", wfTaskId)});
            String circulate = null;
            for (DynamicObject controlValue : control) {
                circulate = (String)controlValue.get("control");
            }
            if (kd.bos.util.StringUtils.isEmpty(circulate)) {
                return false;
            }
            String circulateResult = "false";
            String regex = "\"circulate\":\"(.*?)\"";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(circulate);
            if (matcher.find()) {
                circulateResult = matcher.group(1);
            }
            return !"false".equals(circulateResult);
        }
        return false;
    }

    /**
     * 展示任务传阅动态表单页面
     */
    private void showCirculationPage(Long assignId) {
        // The workflow task id is the only parameter. The form's close comes back as
        // "showCirculationPage", and closedCallBack then shows the returned count.
        HashMap<String, Object> customParams = new HashMap<> ();
        customParams.put("taskid", assignId);
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("task_taskcirculation");
        para.setCaption(
            ResManager.loadKDString("任务传阅", "TaskCirculationPlugin_4", "bos-ext-ssc"));
        para.setCustomParams(customParams);
        para.setCloseCallBack(new CloseCallBack(this, "showCirculationPage"));
        getView().showForm(para);
    }

    private void circulatelog() {
        // Shows the circulation log of one task. Quality check tasks are refused. The workflow id
        // is read from task_task or task_taskhistory according to the pool type, and then the log
        // form opens.
        String entityName = getTaskEntityFromCache();
        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        List<Long> taskIds = new ArrayList<> (8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() != 1) {
            getView()
                .showTipNotification(ResManager.loadKDString("请选择一行数据。", "SlaInitListPlugin_1", "bos-ext-ssc"));
            return;
        }
        // 1.如果是质检任务，不能查询传阅记录。
        Object[] ids = selectedRows.getPrimaryKeyValues();
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName);
        if (isQualityCheckTask) {
            getView()
                .showTipNotification(ResManager.loadKDString("请选择审单任务查询传阅记录。", "TaskCirculationPlugin_8",
                    "bos-ext-ssc"));
            return;
        }
        if (!taskIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", taskIds.get(0));
            DynamicObject dynamicObject;
            if (entityName.equals("task_task")) {
                // 通过任务id查询 wfTaskId
                dynamicObject = QueryServiceHelper.queryOne("task_task", "assignid",
                    new QFilter[] {qFilter});
            } else {
                dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "assignid",
                    new QFilter[] {qFilter});
            }
            // 0 marks a missing id. Example: assignid "x1" logs a warning, and the log form opens
            // without a "taskid" parameter.
            Long assignId = 0L;
            String assignIdStr = dynamicObject.getString("assignid");
            try {
                assignId = Long.valueOf(assignIdStr);
            } catch (Exception e) {
                log.warn("错误的assignId：" + assignIdStr);
            }
            FormShowParameter para = new FormShowParameter();
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setFormId("task_taskcirculationlog");
            if (assignId != 0L) {
                para.setCustomParam("taskid", assignId);
            }
            para.setCaption(
                ResManager.loadKDString("传阅记录", "MytaskListPlugin_77", "bos-ext-ssc"));
            getView().showForm(para);
        }
    }

    /**
     * 查看流程图
     */
    private void viewFlowchart() {
        // Shows a workflow chart for exactly one selected task. The task row is read from history
        // when the pool is completed and from the active source otherwise. Which chart appears
        // depends on the task type and on the bill's source system.
        @SuppressWarnings("deprecation")
        ListSelectedRowCollection selectedRows = this.<BillList> getControl("billlistap").getSelectedRows();
        // 判断是否选中了数据
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return;
        }
        // 是否只选中一条数据
        if (selectedRows.size() > 1) {
            getView()
                .showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "bos-ext-ssc"));
            return;
        }
        // 获取第一行任务Id获取业务单据Id
        long id = (long)selectedRows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection col = null;
        boolean isHistory;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCache().get("pooltype"))) {
            isHistory = true;
        } else {
            isHistory = false;
        }
        // 通过列表数据id查询DataSet
        col = TaskQueryServiceHelper.getDataMyTasklist(id, isHistory);
        // Only the first returned row is used. Its billid must be a String and its billtype a Long
        // for these casts.
        DynamicObject dynamicObject = col.get(0);
        String billid = (String)dynamicObject.get("billid");
        // 单据类型
        long billtypeid = (Long)dynamicObject.get("billtype");
        // 任务类型为 4 的任务，查询前置关联业务单据的流程图
        String qualityjudge = dynamicObject.getString("tasktypeid.qualityjudge");

        if ("4".equals(qualityjudge)) {
            // 查询前置关联业务单据的流程图
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(),
                TaskQueryServiceHelper.findParentBillId(id, !isHistory));
        } else {
            // 判断单据来源系统是否为 EAS
            if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
                // EAS 单据查看流程图
                ViewFlowchartUtil.viewFlowchart(log, getView(), billid);
            } else {
                // 查询业务单据的流程图
                WorkflowServiceHelper.viewFlowchart(getView().getPageId(), billid);
            }
        }
    }

    /**
     * 质检任务操作完成消息回调
     * 
     * @param msg
     */
    private void doQuaTaskMsgAction(String msg) {
        if ("submit".equals(msg)) {
            getView()
                .showSuccessNotification(ResManager.loadKDString("提交成功。", "MytaskListPlugin_30", "bos-ext-ssc"), 5000);
        } else if ("haschecked".equals(msg)) {
            // 已发送给整改人进行整改。
            getView()
                .showSuccessNotification(ResManager.loadKDString("任务已发送给整改人进行整改。", "MytaskListPlugin_31", "bos-ext-ssc"),
                    5000);
        } else if ("hasreturnorignalperson".equals(msg)) {
            getView()
                .showSuccessNotification(ResManager.loadKDString("任务已发送给质检员进行复核。", "MytaskListPlugin_32", "bos-ext-ssc"),
                    5000);
        } else if ("returncheck".equals(msg)) {
            getView()
                .showSuccessNotification(ResManager.loadKDString("任务已退回给整改人进行再次整改。", "MytaskListPlugin_33", "bos-ext-ssc"),
                    5000);
        } else if ("hasreviewd".equals(msg)) {
            getView()
                .showSuccessNotification(ResManager.loadKDString("任务已质检完成。", "MytaskListPlugin_34", "bos-ext-ssc"), 5000);
        }
        // 刷新列表
        refreshBillListAp(true);
    }

    /**
     * 获取任务操作
     */
    private void askTaskOp() {
        // Opens the get-task form. Its close goes to askTaskAction, which reports the outcome,
        // logs it and refreshes.
        FormShowParameter parameEdit = new FormShowParameter();
        // 获取共享中心id
        String sscIDStr = getPageCache().get("sscid.id");
        // Only a null id is refused here. Because itemClick and afterDoOperation already require a
        // non-empty id, this path is reached only from those handlers.
        if (sscIDStr == null) {
            getView().showConfirm(
                ResManager.loadKDString("无共享中心不能获取任务", "MytaskListPlugin_13", "bos-ext-ssc"),
                MessageBoxOptions.OK);
            return;
        }
        parameEdit.setFormId("task_taskask");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("sscid.id", sscIDStr);
        parameEdit.setCustomParam("taskbillType", billTypeClass);
        parameEdit.setCustomParam("taskbill", billType);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ASKTASK);
        parameEdit.setCloseCallBack(closeCallBack);
        getView().showForm(parameEdit);
    }

    /**
     * 获取任务回调方法
     * 
     * @param dataMap
     */
    private void askTaskAction(Map<String, StringBuffer> dataMap) {
        // Shows one message from the returned map. "success" wins over "parent", which wins over
        // "local", and each is shown for 3 seconds. A log entry is added whenever the map is
        // non-null. A null map skips both the message and the log, but the list is still
        // refreshed.
        if (dataMap != null) {
            if (dataMap.containsKey("success")) {
                StringBuffer successMsg = dataMap.get("success");
                getView().showSuccessNotification(successMsg.toString(), 3000);
            } else if (dataMap.containsKey("parent")) {
                StringBuffer parentMsg = dataMap.get("parent");
                getView().showTipNotification(parentMsg.toString(), 3000);
            } else if (dataMap.containsKey("local")) {
                StringBuffer local = dataMap.get("local");
                getView().showTipNotification(local.toString(), 3000);
            }
            // 添加日志
            AppLogInfo logInfo =
                LogBuildUtil.buildLogInfo(getView(),
                    ResManager.loadKDString("获取任务操作。", "MytaskListPlugin_70",
                        "bos-ext-ssc"),
                    null, "task_task",
                    ResManager.loadKDString("获取任务", "MytaskListPlugin_71", "bos-ext-ssc"));
            LogServiceHelper.addLog(logInfo);
        }
        refreshBillListAp(true);
    }

    private void stateTracker() {
        // Opens the state-change view for one task of the current pool. Quality check tasks are
        // refused before the form opens.
        String entityName = getTaskEntityFromCache();
        // 获取选中行
        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            getView()
                .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return;
        }
        // The set removes duplicates: two selected rows with the same key count as one task and
        // pass the single-task rule.
        Set<Long> taskIds = new HashSet<> (8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        if (taskIds.size() > 1) {
            getView()
                .showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "bos-ext-ssc"));
            return;
        }
        // 如果是质检任务，不能查询状态跟踪。
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(taskIds.toArray(), entityName);
        if (isQualityCheckTask) {
            getView().showTipNotification(ResManager
                .loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "bos-ext-ssc"));
            return;
        }

        // 把任务id、任务池类型和调用方传给状态跟踪页面
        List<Long> taskidList = new ArrayList<> (taskIds);
        FormShowParameter parameterEdit = new FormShowParameter();
        // 动态单据id
        parameterEdit.setFormId("task_statechangeshow");
        // key名不能乱写，和动态表单一致
        parameterEdit.setCustomParam("taskdis", taskidList);
        // The cached pool type is forwarded so the state-change form reads the same pool this list
        // shows. It may be null when initialize did not set it.
        parameterEdit.setCustomParam("state_trace_pooltype", getPageCache().get("pooltype"));
        // 调用方
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_mytask");
        // 模态显示
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameterEdit);
    }

    /**
     * 打开暂挂原因列表
     * 
     */

    private void openPendingDialog(List<Long> taskIds) {
        // Prepares the pending-reason form first and only then checks the selection. On success it
        // passes the first task's shared center id as text, and the close goes to pauseActionNew.
        IFormView view = getView();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("task_pendingreasonsel");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        @SuppressWarnings("deprecation")
        ListSelectedRowCollection selectedRows = this.<BillList> getControl("billlistap").getSelectedRows();
        // 判断是否选中了数据
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return;
        }
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        // Only the first shared center of the given tasks is sent. getTaskBillInfo must return a
        // non-empty "sscid" list, or this line fails.
        Long sscid = billInfo.get("sscid").get(0);
        para.setCustomParam("sscid", String.valueOf(sscid));
        para.setCloseCallBack(new CloseCallBack(this, ACTION_REPENDING));
        view.showForm(para);
    }

    // 打开任务轻分析页面
    private void qingView() {
        // 表单显示参数
        FormShowParameter showParameter = new FormShowParameter();
        // 唯一标识
        String pageId = getView().getPageId();
        // 获取列表控件
        BillList list = this.<BillList> getControl("billlistap");
        // Opens the analysis page in a new main tab. It passes the task entity matching the pool,
        // the list's current filters converted by getGeneralFiler, this page id and the user id.
        String poolType = getPageCache().get("pooltype");
        //判断是已处理返回历史任务还是返回任务实体
        String entityName = getTaskEntityFromCache(poolType);
        // 将任务实体名称传到轻分析页面
        showParameter.setCustomParam("billFormId", entityName);
        String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.getFilterParameter().getQFilters(), false);

        IFormView view = this.getView();
        showParameter.setFormId("task_administrateqing");
        // 在新页签打开界面
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置动态界面出现的目标页签
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("pageId", pageId);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        showParameter.setCaption(ResManager.loadKDString("我的任务轻分析", "MytaskListPlugin_20", "bos-ext-ssc"));
        // 取得父界面的参数，为了关闭父界面时一起关闭子界面
        FormShowParameter parent = getView().getFormShowParameter();
        // The new tab is given this page's parent as its parent, so it is tied to the same parent
        // page as this list.
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * 暂挂操作
     * 
     */
    private void pauseOp() {
        // Pauses tasks. Each selected task is classed as a quality task (qualitysamplelibrary
        // above 0) or an audit task, and a mix of both is refused. Quality tasks use a lenient
        // rule: the dialog opens unless none of them can be paused. Audit tasks use a strict rule:
        // any task not pending or awaiting image reupload blocks the whole selection.
        ListSelectedRowCollection selectedRows =
            ((IListView)getView()).getSelectedRows();

        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return;
        }

        // 是否选择了质检任务
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        // 是否选择审核任务
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        Set<Long> taskIdSet = new HashSet<Long> (8);
        // 先判断影像类型
        boolean isuseimage = false;
        for (ListSelectedRow listSelectedRow : selectedRows) {
            String state;
            // 判断是否是质检任务
            Long selectedRowId = (Long)listSelectedRow.getPrimaryKeyValue();
            taskIdSet.add(selectedRowId);
            // Each task is read separately from the active source, and only its first row is used.
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = selectedRowData.get(0);
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            state = taskDo.getString("state");
            // The flag becomes true if any selected bill type uses images. It only chooses the
            // wording of the audit tip.
            isuseimage = isuseimage || taskDo.getBoolean("billtype.isuseimage");
            if (isQualityTask) {
                // 选择了质检任务
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                // 选择了审核任务
                hasAuditTask = true;
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                    && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<Long> (taskIdSet);
        if (hasQualityTask && hasAuditTask) {
            // 审核任务和质检任务不能同时操作
            getView().showTipNotification(
                ResManager.loadKDString("请勿同时选择审核任务及质检任务。", "MytaskListPlugin_67", "bos-ext-ssc"));
        } else if (hasQualityTask) {
            // 处理质检任务的暂挂
            if (taskIds.size() == abnormalQualityTask) {
                getView().showTipNotification(ResManager
                    .loadKDString("请选择待质检、待整改、待复核的质检任务。", "MytaskListPlugin_66", "bos-ext-ssc"));
                return;
            }
            openQualityPendingDialog(taskIds);
        } else if (hasAuditTask) {
            // 处理审核任务的暂挂
            if (abnormalAuditTask > 0) {
                if (isuseimage) {
                    getView().showTipNotification(
                        ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以暂挂。", "MytaskListPlugin_25", "bos-ext-ssc"));
                } else {
                    getView().showTipNotification(
                        ResManager.loadKDString("只有“待处理”状态的任务才可以暂挂。", "MytaskListPlugin_79", "bos-ext-ssc"));
                }
                return;
            }
            openPendingDialog(taskIds);
        }
    }

    /**
     * 打开质检暂挂的原因列表
     * 
     */

    private void openQualityPendingDialog(List<Long> taskIds) {
        // An empty id list opens nothing. The chosen reasons return through ACTION_QC_REPENDING to
        // the quality helper, and the list is refreshed afterwards.
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = getView();
            FormShowParameter para = new FormShowParameter();
            para.setFormId("task_qcpendingreasonsel");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            para.setCloseCallBack(new CloseCallBack(this, ACTION_QC_REPENDING));
            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }

    @SuppressWarnings("unchecked")
    private void pauseActionNew(Map<String, Object> dataMap) {
        // Pauses the list's current selection one task at a time through taskApproveByPend, with
        // the chosen reason ids and text. The first failure shows the service message and stops
        // without a refresh, and tasks paused before it stay paused. Only when every call succeeds
        // is the list refreshed and the success tip shown.
        List<Long> selectedRowIds = getSelectedRowIds();
        List<Long> pendingids = (List<Long>)dataMap.get("pendingids");
        String pending = (String)dataMap.get("reason");
        if (!CollectionUtils.isEmpty(selectedRowIds)) {
            for (Long taskId : selectedRowIds) {
                // 批量暂挂
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("taskId", taskId);
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("pendingOpinionList", pendingids);
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("reason", pending);
                // 表示 前台 用于区分是微服务调用还是页面调用
                paramMap.put("origin", "2");
                Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc",
                    "task", "ITaskService", "taskApproveByPend", new Object[] {paramMap});
                // success is compared as text. Only "false" stops the loop, and any other value,
                // even null, counts as success.
                String success = (String)resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String)resultMap.get("msg");
                    String msgType = (String)resultMap.get("msgType");
                    // An empty or WARN message type gives a tip and ERROR gives an error
                    // notification. Any other type shows nothing, but the loop still stops.
                    if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            refreshBillListAp(true);
            // 显示success提示
            getView().showSuccessNotification(
                ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "bos-ext-ssc"));
        }
    }

    /**
     * 取消暂挂
     * 
     */
    @SuppressWarnings("unchecked")
    private void cancelPauseOp() {
        // Cancels pauses with the same quality/audit split as pauseOp. Quality tasks go through
        // QualityApprovalPendingHelper as long as at least one of them is in a paused quality
        // state. Audit tasks must all be paused, and each goes through taskApproveByCancelPend.
        // This method never refreshes. Both of its callers refresh after it returns.
        ListSelectedRowCollection selectedRows =
            ((IListView)getView()).getSelectedRows();

        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return;
        }

        // 是否选择了质检任务
        boolean hasQualityTask = false;
        int abnormalQualityTask = 0;
        // 是否选择审核任务
        boolean hasAuditTask = false;
        int abnormalAuditTask = 0;
        Set<Long> taskIdSet = new HashSet<Long> (8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            String state;
            // 判断是否是质检任务
            Long selectedRowId = (Long)listSelectedRow.getPrimaryKeyValue();
            taskIdSet.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataMyTasklist(selectedRowId, false);
            DynamicObject taskDo = selectedRowData.get(0);
            boolean isQualityTask = taskDo.getLong("qualitysamplelibrary") > 0;
            state = taskDo.getString("state");
            if (isQualityTask) {
                // 选择了质检任务
                hasQualityTask = true;
                if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                    abnormalQualityTask++;
                }
            } else {
                // 选择了审核任务
                hasAuditTask = true;
                // state.equals requires a non-null state. Every non-paused audit task counts
                // against the selection.
                if (!state.equals(TaskStateEnum.PAUSE.getValue())) {
                    abnormalAuditTask++;
                }
            }
        }
        List<Long> taskIds = new ArrayList<Long> (taskIdSet);
        if (hasQualityTask && hasAuditTask) {
            // 审核任务和质检任务不能同时操作
            getView().showTipNotification(
                ResManager.loadKDString("请勿同时选择审核任务及质检任务。", "MytaskListPlugin_67", "bos-ext-ssc"));
        } else if (hasQualityTask) {
            // 处理质检任务的取消暂挂
            if (taskIds.size() == abnormalQualityTask) {
                getView().showTipNotification(ResManager.loadKDString("请选择质检暂挂、整改暂挂、复核暂挂的质检任务。",
                    "MytaskListPlugin_68", "bos-ext-ssc"));
                return;
            }
            Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
            QualityApprovalPendingHelper.qualityCancelPauseAction(getView(), returnData);
        } else if (hasAuditTask) {
            // 处理审核任务的取消暂挂
            if (abnormalAuditTask > 0) {
                getView().showTipNotification(ResManager
                    .loadKDString("只有暂挂状态的任务才可以取消暂挂", "MytaskListPlugin_27", "bos-ext-ssc"));
                return;
            }
            // Stops at the first failed task, as in pauseActionNew. Tasks already resumed stay
            // resumed, and the success tip is shown only when all calls succeeded.
            for (Long taskId : taskIds) {
                // 批量取消暂挂
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("taskId", taskId);
                long currUserId = RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                // 表示 前台 用于区分是微服务调用还是页面调用
                paramMap.put("origin", "2");
                Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc",
                    "task", "ITaskService", "taskApproveByCancelPend", new Object[] {paramMap});
                String success = (String)resultMap.get("success");
                if ("false".equals(success)) {
                    String msg = (String)resultMap.get("msg");
                    String msgType = (String)resultMap.get("msgType");
                    if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                        getView().showTipNotification(msg);
                    } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                        getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            // 显示success提示
            getView().showSuccessNotification(
                ResManager.loadKDString("取消暂挂成功。", "MytaskListPlugin_48", "bos-ext-ssc"));
        }
    }

    /**
     * 修改任务优先级
     * 
     */
    @SuppressWarnings("unchecked")
    private void modifyTaskPriorityOp() {
        // 获取子分析跳出来的动态表单
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Returns silently when this page was opened with formId "task_administrate", before any
        // selection check.
        String form = parameter.getCustomParam("formId");
        // 不可子分析
        if ("task_administrate".equals(form)) {
            return;
        }
        ListSelectedRowCollection selectedRows =
            ((IListView)getView()).getSelectedRows();

        if (selectedRows.size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "bos-ext-ssc"));
            return;
        }
        // 校验选中数据
        String entityName = getTaskEntityFromCache();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // Quality check tasks are refused for the whole selection before any data is read.
        boolean isQualityCheckTask = QualityCheckSchemeUtil.isQualityCheckTask(ids, entityName);
        if (isQualityCheckTask) {
            getView().showTipNotification(ResManager
                .loadKDString("选择的任务中包含“质检任务”，请选择非“质检任务”进行处理。", "MytaskListPlugin_3", "bos-ext-ssc"));
            return;
        }
        // 获取选中的任务id集合
        Set<Long> selectedRowIds = selectedRows.stream().map(selectedRow -> {
            String pkValue = selectedRow.getPrimaryKeyValue() + "";
            return Long.valueOf(pkValue);
        }).collect(Collectors.toSet());
        // 查询各任务的单据类型是否使用影像
        Map<Long, Boolean> isuseimageMap = new HashMap<> (selectedRowIds.size());
        // Loads whether each selected task's bill type uses images. The map is only used to choose
        // the tip's wording. The DataSet is closed in finally, even if reading a row throws.
        DataSet dataSet = QueryServiceHelper.queryDataSet("TaskListButtonPlugin#modifyTaskPriorityOp",
            "task_task", "id,billtype.isuseimage",
            new QFilter[] {new QFilter("id", "in", selectedRowIds)}, null);
        try {
            for (Row row : dataSet) {
                isuseimageMap.put(row.getLong("id"), row.getBoolean("billtype.isuseimage"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // Every returned task must be pending or awaiting image reupload. The first task in
        // another state shows a tip and stops. Each accepted task adds its current priority id to
        // the set used to filter the picker.
        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);

        Set<Long> priorityIdSet = new HashSet<> (myTaskListInfo.size());
        // 只有待处理或影像重传状态的任务才可以修改优先级
        for (Map<String, Object> taskInfo : myTaskListInfo) {
            String state = (String)taskInfo.get("state");
            Long id = (Long)taskInfo.get("id");
            if (state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                Long priority = (Long)taskInfo.get("priority");
                priorityIdSet.add(priority);
            } else {
                if (isuseimageMap.get(id)) {
                    getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务才可以修改优先级。",
                        "MytaskListPlugin_28", "bos-ext-ssc"));
                } else {
                    getView().showTipNotification(
                        ResManager.loadKDString("只有“待处理”状态的任务才可以修改优先级。", "MytaskListPlugin_80", "bos-ext-ssc"));
                }
                return;
            }
        }
        // Cached before the picker opens because the close callback runs in a later request and
        // needs the same task info that was validated here.
        getPageCache().put(SELECTED_TASK_INFO, SerializationUtils.toJsonString(myTaskListInfo));

        // 显示选择优先级的f7页面
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setHasRight(true);
        para.setShowTitle(false);
        para.setCloseCallBack(new CloseCallBack(this, ACTION_MODIFYPRIORITY));
        para.setIsolationOrg(false);

        ListFilterParameter filter = new ListFilterParameter();
        // The picker lists only enabled levels whose ids are among the selected tasks' current
        // priorities. Example: tasks at levels 7 and 9 show only levels 7 and 9, if both are
        // enabled.
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);
        getView().showForm(para);
    }

    /**
     * 修改优先级页面回调
     * 
     * @param selRowCollection
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {

        // The picker is single-select, so only the first returned row is read, as the new level
        // id. The task info cached before opening is restored from JSON and handed to
        // TaskModifyPriority with the mode "1". The list is refreshed afterwards.
        ListSelectedRow returnData = selRowCollection.get(0);
        Long taskLevelId = (Long)returnData.getPrimaryKeyValue();
        TaskModifyPriority taskModifyPriority = new TaskModifyPriority();

        List<Map<String, Object>> taskListInfo =
            (List)SerializationUtils.fromJsonStringToList(getPageCache().get(SELECTED_TASK_INFO), Map.class);
        taskModifyPriority.modifyPriorityNew(taskListInfo, taskLevelId, getView(), "1");
        refreshBillListAp(true);
    }

    /**
     * 打开子界面后的回调
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes a child form's close by its action id. ACTION_BILLHANDLING1 refreshes before the
        // null check. Any other form closed without return data does nothing. Some ids are matched
        // exactly and others ignoring case.
        String actionId = e.getActionId();
        if (ACTION_BILLHANDLING1.equalsIgnoreCase(actionId)) {
            refreshBillListAp(true);
            return;
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        if (ACTION_ASKTASK.equalsIgnoreCase(actionId)) {
            askTaskAction((Map<String, StringBuffer>)returnData);
        } else if (ACTION_MODIFYPRIORITY.equalsIgnoreCase(actionId)) {
            modifyPriorityAction((ListSelectedRowCollection)returnData);
        } else if (ACTION_REPENDING.equals(actionId)) {
            // 暂挂
            pauseActionNew((Map<String, Object>)returnData);
        } else if (ACTION_PASS.equals(actionId)) {
            // 同意
            passAction((Map<String, Object>)returnData);
        } else if (ACTION_NOPASS.equals(actionId)) {
            // 不通过
            noPassAction((Map<String, Object>)returnData);
        } else if (ACTION_REWITHDRAWAL.equalsIgnoreCase(actionId)) {
            // 批退原因列表
            withDrawalDialogAction((Map<String, Object>)returnData);
        } else if (ACTION_DECISIONITEMDIALOG.equalsIgnoreCase(actionId)) {
            // 决策项
            decisionItemDialogAction((Map<String, Object>)returnData);
        } else if (ACTION_BATCHAUDIT.equalsIgnoreCase(actionId)) {
            // 批量
            batchProcessedAction((Map<String, Object>)returnData);
        } else if (ACTION_QC_REPENDING.equals(actionId)) {
            // 质检暂挂
            QualityApprovalPendingHelper.qualityPauseAction(getView(), (Map<String, Object>)returnData);
            refreshBillListAp(true);
        } else if ("showCirculationPage".equalsIgnoreCase(e.getActionId())){
            // The returned data is inserted into the message as the number of contacts the task
            // was circulated to.
            getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("已成功传阅至%s名联系人。", "TaskCirculationPlugin_6", "bos-ext-ssc"),
                    e.getReturnData()));
        }
    }

    /**
     * 封装单据类型和单据编码
     * 
     * @return Map<Long, String>
     */
    private Map<Long, String> buildTypeMap() {
        // Loads every task bill type (null filter) and maps its id to the number of the bill
        // entity it is bound to. Types with an empty number are left out, so lookups for them
        // return null.
        DynamicObject[] billTypeDyObjs =
            BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);
        Map<Long, String> billTypeMap = new HashMap<Long, String>(16);

        for (DynamicObject billTypeDyObj : billTypeDyObjs) {
            long billTypeID = billTypeDyObj.getLong("id");
            String billTypeNum = billTypeDyObj.getString("bindbill.number");
            if (!kd.bos.util.StringUtils.isEmpty(billTypeNum)) {
                billTypeMap.put(billTypeID, billTypeNum);
            }
        }
        return billTypeMap;
    }

    /**
     * 禁用hyperLink操作。
     * 
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelled after the base handler, so clicking a hyperlink in a row never opens anything
        // from this list.
        args.setCancel(true);
    }

    /**
     * 禁用 双击行事件。
     * 
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Double-clicking a row is cancelled the same way, so rows open no form.
        evt.setCancel(true);
    }

    /**
     * 获取列表中选中的id
     * 
     * @return List<Long>
     */
    private List<Long> getSelectedRowIds() {
        // Reads the selection in list order and keeps duplicates. Each key is parsed through its
        // text into a Long, so a non-numeric key throws NumberFormatException.
        ListSelectedRowCollection selectedRows = ((IListView)getView()).getSelectedRows();
        // 获取选中id
        List<Long> selectedRowIds = new ArrayList<Long>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * 打开决策项弹框
     */
    private void
        openDecisionItemDialog(IFormView view, String operationKey, List<Long> taskIds, List<Object> selectRows,
            List<Object> selectWithDrawals, String opinion, String innermsg) {
        // Opens the single-select decision-item list. When relations exist, it is filtered to them
        // and one row is preselected: the previous choice, or else the first relation. The task
        // ids, operation key, reasons, opinion and message travel as parameters so
        // decisionItemDialogAction gets them back.
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALDECISIONITEMRELATION);
        // 单选
        para.setMultiSelect(false);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        List<Long> relationIds = TaskApprevalPluginUtil.getDecisionItemId(operationKey, taskIds);
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        if (!CollectionUtils.isEmpty(relationIds)) {
            // 设置单据类型过滤
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("id", "in", relationIds));
            // 设置共享中心
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_decisionitem",
                billInfo.get("sscid").get(0));
            filter.setFilter(baseDataFilter);
            para.setListFilterParameter(filter);
            if (CollectionUtils.isEmpty(selectRows)) {
                para.setSelectedRow(relationIds.get(0));
            } else {
                para.setSelectedRow(selectRows.get(0));
            }
        }
        // 选中
        if (OPERATIONKEY_NOPASS.equalsIgnoreCase(operationKey) && !CollectionUtils.isEmpty(selectRows)) {
            para.setSelectedRows(selectRows.toArray());
        }
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("withdrawalids", selectWithDrawals);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_DECISIONITEMDIALOG);
        para.setCloseCallBack(closeCallBack);
        view.showForm(para);
    }

    /**
     * 点击决策项后的回调方法
     */
    @SuppressWarnings("unchecked")
    private void decisionItemDialogAction(Map<String, Object> dataMap) {
        // Passes the decision-item result forward. Only bd_nopass continues, to the reject-reason
        // list, carrying the chosen decision items, earlier reasons, opinion, message and node.
        // Any other operation key ends here with no effect.
        List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
        List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
        List<Long> taskids = (List<Long>)dataMap.get("taskids");
        String operationkey = (String)dataMap.get("operationkey");
        String opinion = dataMap.get("opinion") == null ? null
            : dataMap.get("opinion").toString();
        String innermsg = dataMap.get("innermsg") == null ? null
            : dataMap.get("innermsg").toString();
        String nodeItemId = dataMap.get("nodeItemId") == null ? null : dataMap.get("nodeItemId").toString();
        // 不通过操作
        if (OPERATIONKEY_NOPASS.equalsIgnoreCase(operationkey)) {
            // 打开原因依据
            openWithDrawalDialog(getView(), operationkey, taskids, decisionItemIds, withdrawalids, opinion, innermsg,
                nodeItemId);
        }
    }

    /**
     * 打开批量退回方框,共享中心具有过滤属性
     * 
     */
    public void openWithDrawalDialog(IFormView view, String operationKey, List<Long> taskIds,
        List<Object> decisionItemIds, List<Object> withdrawalids, String opinion, String innermsg,
        String nodeItemId) {
        // Opens the reject-reason list, filtered by the bill type and task type of the first task.
        // When either is missing, an error is shown and nothing opens. Earlier reasons are
        // preselected. All context goes along as parameters so withDrawalDialogAction can continue
        // the chain.
        ListShowParameter para = new ListShowParameter();
        para.setFormId(FORM_APPROVALWITHDRAWAL);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        // 查询出业务单据和任务类型
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        List<Long> billTypeList = billInfo.get("billtype");
        List<Long> taskTypeList = billInfo.get("tasktypeid");
        if (billTypeList == null || billTypeList.size() == 0) {
            view.showErrorNotification(
                ResManager.loadKDString("打开批退原因列表失败，未查询单此任务的业务单据。", "MytaskListPlugin_46", "bos-ext-ssc"));
            return;
        }
        if (taskTypeList == null || taskTypeList.size() == 0) {
            view.showErrorNotification(
                ResManager.loadKDString("打开批退原因列表失败，未查询单此任务的任务类型。", "MytaskListPlugin_47", "bos-ext-ssc"));
            return;
        }

        if (withdrawalids != null && withdrawalids.size() > 0) {
            // 选中
            para.setSelectedRows(withdrawalids.toArray());
        }
        // 通过业务单据和任务类型查询配置任务类型中配置的问题
        WithdrawalSelectorUtil withdrawalSelector = new WithdrawalSelectorUtil();
        // Only reasons configured for this bill type and task type pair are offered. Both ids come
        // from the first task of the list.
        Set<Long> idSet = withdrawalSelector.getWithdrawalIdBybilltypeAndTasktype(billTypeList.get(0),
            taskTypeList.get(0));

        // 设置单据类型过滤
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        // 设置共享中心
        QFilter baseDataFilter =
            BaseDataServiceHelper.getBaseDataFilter("task_withdrawal", billInfo.get("sscid").get(0));
        filter.setFilter(baseDataFilter);
        para.setListFilterParameter(filter);
        para.setCustomParam("opinion", opinion);
        para.setCustomParam("innermsg", innermsg);
        para.setCustomParam("operationkey", operationKey);
        para.setCustomParam("taskids", taskIds);
        para.setCustomParam("decisionitemids", decisionItemIds);
        para.setCustomParam("nodeItemId", nodeItemId);
        // "bf" tells the reason form which task entity the ids belong to. It is always task_task
        // on this path.
        para.setCustomParam("bf", "task_task");
        para.setCloseCallBack(new CloseCallBack(this, ACTION_REWITHDRAWAL));
        view.showForm(para);
    }

    /**
     * 点击批退原因列表确定后的回调方法（例如：图片问题、合同未盖章，申请人与合同不符等）
     */
    @SuppressWarnings("unchecked")
    private void withDrawalDialogAction(Map<String, Object> dataMap) {
        // Handles the reason-list close by button. "btnup" goes back to the decision-item list.
        // "btndown" goes forward to the opinion form. Any other button saves the chosen reasons
        // for the first task only.
        String btnKey = dataMap.get("btnkey") == null ? null
            : dataMap.get("btnkey").toString();
        // 任务id
        List<Long> taskids = (List<Long>)dataMap.get("taskids");
        List<Object> decisionItemIds = (List<Object>)dataMap.get("decisionitemids");
        // 原因id
        List<Object> withdrawalids = (List<Object>)dataMap.get("withdrawalids");
        String opinion = dataMap.get("opinion") == null ? null
            : dataMap.get("opinion").toString();
        String innermsg = dataMap.get("innermsg") == null ? null
            : dataMap.get("innermsg").toString();
        String nodeItemId = dataMap.get("nodeItemId") == null ? null : dataMap.get("nodeItemId").toString();
        // The step-back call has no node parameter, so a node chosen earlier is not carried back
        // into the decision-item list.
        if ("btnup".equalsIgnoreCase(btnKey)) {
            // 上调,重新打开决策项弹框
            openDecisionItemDialog(getView(), OPERATIONKEY_NOPASS, taskids, decisionItemIds, withdrawalids, opinion,
                innermsg);
        } else if ("btndown".equalsIgnoreCase(btnKey)) {
            // 下调
            openOpinionsAndInnerMsg4Repulse(OPERATIONKEY_NOPASS, decisionItemIds, taskids, withdrawalids, opinion,
                innermsg, nodeItemId);
        } else {
            // 提交
            // 保存批量退回的原因
            saveUnPassResion(withdrawalids, taskids.get(0));
        }
    }

    // 通过任务表任务id,对不通过原因进行保存,保持两张明细表明细状态一致，先删除原有数据，然后保存现有的即可
    private void saveUnPassResion(List<Object> withdrawalids, Long taskid) {
        // Rewrites a task's reject reasons in its own new transaction: old detail rows are
        // deleted, the new ones are inserted, and the task table is updated. An empty list skips
        // everything, so the old reasons stay. Each id must be a Long.
        if (withdrawalids.size() > 0) {
            WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
            // Object转Long
            List<Long> pkList = new ArrayList<Long>(10);
            for (Object item : withdrawalids) {
                pkList.add((Long)item);
            }
            TXHandle th = TX.requiresNew();
            try {
                try {
                    // 删除
                    utils.deleteTaskWithdrawalUnpassById(taskid);
                    // 保存
                    utils.saveTaskWithdrawalUnpass(pkList, taskid);
                    // 任务表
                    utils.saveTaskUnpass(pkList, taskid);
                } catch (Exception excption) {
                    // Marking rollback before rethrowing undoes all three writes together. The
                    // caller still sees the original exception.
                    th.markRollback();
                    throw excption;
                }
            } finally {
                // Closing the handle in finally ends the transaction. It commits unless rollback
                // was marked above.
                th.close();
            }

        }
    }

    /**
     * 批量处理
     * 
     * @param opKey,操作按钮标志
     * @param opinion,审批意见
     * @param innerMsg,内部处理意见
     * @param pkIds，选中任务标识
     * @param taskIds,退回任务标识
     * @param decisionItemIds,决策项
     * @param withdrawalIds，不通过原因
     */
    private void batchProcessing(String opKey, String opinion, String innerMsg, List<Long> pkIds, List<Long> taskIds,
        List<Object> decisionItemIds, List<Object> withdrawalIds) {
        // Shows the batch progress form built by getBatchForm. When it closes with data,
        // batchProcessedAction reports completion and refreshes.
        FormShowParameter showParameter =
            getBatchForm(opKey, opinion, innerMsg, pkIds, taskIds, decisionItemIds, withdrawalIds);
        getView().showForm(showParameter);
    }

    /**
     * 批量审批回调
     */
    private void batchProcessedAction(Map<String, Object> params) {
        // The returned map is not inspected. The completion tip and the refresh always follow.
        getView().showSuccessNotification(ResManager.loadKDString("批量审批完成", "MytaskListPlugin_50", "bos-ext-ssc"));
        refreshBillListAp(true);
    }

    /**
     * 获取批量处理form信息
     * 
     * @param opKey,操作按钮标志
     * @param opinion,审批意见
     * @param innerMsg,内部处理意见
     * @param pkIds，选中任务标识
     * @param taskIds,退回任务标识
     * @param decisionItemIds,决策项
     * @param withdrawalIds，不通过原因
     */
    private FormShowParameter getBatchForm(String opKey, String opinion, String innerMsg, List<Long> pkIds,
        List<Long> taskIds, List<Object> decisionItemIds, List<Object> withdrawalIds) {
        // Builds the batch progress form's parameters. The id lists are stored as JSON text and
        // the opinion, message and key as they are. BATCHCOUNT tells the form the batch size.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_approval_progress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("opkey", opKey);
        showParameter.getCustomParams().put("opinion", opinion);
        showParameter.getCustomParams().put("innerMsg", innerMsg);
        showParameter.getCustomParams().put("pkIds", SerializationUtils.toJsonString(pkIds));
        showParameter.getCustomParams().put("taskIds", SerializationUtils.toJsonString(taskIds));
        showParameter.getCustomParams().put("decisionitemids",
            SerializationUtils.toJsonString(decisionItemIds));
        showParameter.getCustomParams().put("withdrawalids",
            SerializationUtils.toJsonString(withdrawalIds));
        showParameter.getCustomParams().put("batchcount", BATCHCOUNT);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_BATCHAUDIT);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * 是否需要批量处理
     * 
     * @param pkIds，选中任务标识
     * @param taskIds,退回任务标识
     */
    private boolean isBatchProcessing(List<Long> pkIds, List<Long> taskIds) {
        // The threshold is inclusive. Example: 20 selected ids return true and 19 return false,
        // unless taskIds alone holds 20 or more.
        return (pkIds != null && pkIds.size() >= BATCHCOUNT) || (taskIds != null && taskIds.size() >= BATCHCOUNT);
    }

    /**
     * 获取任务数据对应的对象id
     * 
     * @return String
     */
    private String getTaskEntityFromCache() {
        // Resolves the entity from the cached pool type. An unset pool type resolves to task_task.
        String poolType = getPageCache().get("pooltype");
        return getTaskEntityFromCache(poolType);
    }

    /**
     * 获取任务数据对应的对象id
     * 
     * @return String
     */
    private String getTaskEntityFromCache(String poolType) {
        // 判断是否已完成
        return TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType) ? "task_taskhistory"
            : "task_task";
    }

    /**
     * 刷新billlistap列表
     * 
     */
    private void refreshBillListAp(boolean isClearSelRows) {

        ((IListView)getView()).refresh();
        // Clearing the selection matters because the approve, reject and pause handlers read the
        // list's current selection, and a stale one would be submitted again.
        if (isClearSelRows) {
            BillList list = this.<BillList> getControl("billlistap");
            list.clearSelection();
        }
        // 刷新tree
        String nodeId = getView().getFormShowParameter().getCustomParam("shownodeid");
        // 刷新左侧的树
        OperateOption operateOption = OperateOption.create();
        // The node id comes from the launcher's "shownodeid" parameter. The parent page's
        // "refreshtree" operation receives it as the variable "nodeid".
        operateOption.setVariableValue("nodeid", nodeId);
        this.invokeParentOperation("refreshtree", operateOption);

    }

    /**
     * 审核任务
     * 
     * @param key
     * @param pkIds
     * @param opinion
     * @param innerMsg
     * @param decisionItemIds
     * @param withdrawal
     * @param withdrawalIdList
     * @param formView
     * @return int
     */
    @SuppressWarnings("unchecked")
    public int getTaskAndApprevalNew(String key, List<Long> pkIds, String opinion, String innerMsg,
        List<Object> decisionItemIds, String withdrawal, List<Object> withdrawalIdList, IFormView formView) {
        // Submits each task in order through taskApproveSubmit and returns how many succeeded. A
        // "true" result runs afterApproveSuccess and counts the task. A "false" result shows the
        // service message and returns at once. Example: ids a, b, c where b fails: a is approved,
        // 1 is returned, and c is never sent.
        int totalSuccessCount = 0;
        for (Long taskId : pkIds) {
            String operation = "";
            if ("bar_pass".equals(key)) {
                // 通过
                operation = "1";
            } else if ("bd_nopass".equals(key)) {
                // 不通过
                operation = "2";
            }
            // 决策项
            String decisionItem = "";
            // "action" is read from the page cache of the given view, while "nodeItemId" is read
            // from this plugin's page cache. Both callers pass getView(), so in practice the two
            // caches are the same.
            String action = formView.getPageCache().get("action");
            if ("repulse".equals(action)) {
                // 勾选重退上游checkbox
                decisionItem = "2";
            } else if ("repulse_both".equals(action)) {
                // 勾选重退上下游checkbox
                decisionItem = "4";
            }
            // 二级决策项
            Long curDecisionItem = null;
            // Only the first decision item id is sent, as a Long. An empty list sends null.
            if (!CollectionUtils.isEmpty(decisionItemIds)) {// 决策项
                curDecisionItem = (Long)decisionItemIds.get(0);
            }
            // 不通过原因
            String withdrawalId = "";
            if (!CollectionUtils.isEmpty(withdrawalIdList)) {
                // The reason ids are turned into JSON only to test emptiness and for
                // afterApproveSuccess. The service receives the list itself under
                // "withdrawalIdList".
                withdrawalId = SerializationUtils.toJsonString(withdrawalIdList);
            }
            // 不通过的节点选择
            String nodeItemId = getPageCache().get("nodeItemId");

            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("taskId", taskId);
            paramMap.put("operation", operation); // 操作按钮
            long currUserId = RequestContext.get().getCurrUserId();
            paramMap.put("currentPersonId", currUserId);
            paramMap.put("decisionItem", decisionItem); // 是否点决策项复选框
            paramMap.put("curDecisionItem", curDecisionItem); // 决策项
            paramMap.put("opinion", opinion); // 审批意见
            paramMap.put("withdrawal", withdrawal); // 原因
            if (kd.bos.util.StringUtils.isNotEmpty(withdrawalId)) {
                paramMap.put("withdrawalIdList", withdrawalIdList); // 原因id
            }
            paramMap.put("innerMsg", innerMsg); // 内部反馈信息
            paramMap.put("nodeItemId", nodeItemId); // 树节点展示
            // 表示 前台 用于区分是微服务调用还是页面调用
            paramMap.put("origin", "2");
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ssc",
                "task", "ITaskService", "taskApproveSubmit", new Object[] {paramMap});
            String success = (String)resultMap.get("success");
            // 处理失败时给出提示
            if ("false".equals(success)) {
                String msg = (String)resultMap.get("msg");
                String msgType = (String)resultMap.get("msgType");
                // An empty, WARN or ERROR message type gives a tip. POP opens a message box titled
                // with the approval-error text. Any other type shows nothing, but the loop still
                // stops.
                if (kd.bos.util.StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
                    getView().showTipNotification(msg);
                } else if (MsgTypeEnum.POP.getValue().equals(msgType)) {
                    String errorInfo =
                        ResManager.loadKDString("审核出错", "TaskApproveFormPlugin_14", "bos-ext-ssc");
                    getView().showMessage(errorInfo, msg, MessageTypes.Default);
                }
                // 处理数据失败,跳出循环。（多条数据重复出现错误信息）
                return totalSuccessCount;
            } else if ("true".equals(success)) {
                // Runs once per successful task, immediately after its submit and before the next
                // task is sent.
                afterApproveSuccess(taskId, operation, withdrawalId);
                // 成功计数
                totalSuccessCount++;
            }

        }
        return totalSuccessCount;
    }

    private void afterApproveSuccess(Long taskId, String operation, String withdrawalId) {
        // 查询历史任务
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        // 保存发票检查点信息
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, null, operation);
        // 设置传入变量参数
        HashMap<String, String> creditMap = new HashMap<String, String>();
        // 保存原因id，用作积分减分
        creditMap.put("withdrawalids", withdrawalId);
        String operationKey = "";
        if ("1".equals(operation)) {
            operationKey = "bar_pass";
        } else if ("2".equals(operation)) {
            operationKey = "bd_nopass";
        }
        // 处理流程变量
        TaskApproveHelper.creditSetWfVariable(operationKey, creditMap, taskId);
        // 处理积分加减分
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }
    
    /**
     * 在父页面上执行操作，并把返回的动作发送给父页面
     *
     * @param operateKey
     * @param operateOption
     */
    @SuppressWarnings("unchecked")
    private void invokeParentOperation(String operateKey, OperateOption operateOption) {
        // Runs an operation on the parent page through the FormService invokeOperationFromService
        // call, using the parent's service app. Any client actions returned are sent back to the
        // browser against the parent's page id, so the parent's UI updates. A blank key, or a
        // parent view that cannot be found, does nothing.
        if (kd.bos.util.StringUtils.isBlank(operateKey)) {
            return;
        }

        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = getView().getViewNoPlugin(parentPageId);

        if (parentView != null) {
            String appId = parentView.getServiceAppId(parentView.getPageId());
            Map<String, String> variable = new HashMap<String, String>();
            variable.put("ishasright", String.valueOf(true));
            if (operateOption != null) {
                Map<String, String> operateOptionMap = operateOption.getVariables();
                // The option variables are added after "ishasright", so an option carrying the
                // same key replaces the default "true".
                variable.putAll(operateOptionMap);
            }
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBOSService(appId,
                FormService.class.getSimpleName(), "invokeOperationFromService",
                new Object[] {parentPageId, operateKey, variable});
            // 从视图服务中取得回调action及参数
            List<Object> actionResult = (List<Object>)resultMap.get("actionResult");
            // Client actions are forwarded as one "sendDynamicFormAction" only when the service
            // returned at least one. An empty or missing list sends nothing.
            if (!CollectionUtils.isEmpty(actionResult)) {
                Map<String, Object> arg = new HashMap<String, Object>(3);
                arg.put("pageId", parentPageId);
                arg.put("actions", actionResult);
                getView().getService(IClientViewProxy.class).addAction("sendDynamicFormAction",
                    arg);
            }
        }
    }
}
