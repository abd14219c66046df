/*
 * Exercises the credit-deduction plugin on the workflow approval page. setUp builds a page with a
 * custom parameter panel, lets the plugin extend the entity type with a creditcontrol
 * multi-basedata field, and builds the model on the extended type. The first test takes a credit
 * node through data creation, F7 filtering by audit type and submit validation. The second checks
 * that add-sign nodes, other extension numbers, non-audit task categories and bills without a
 * credit argument get no field.
 */
package kd.bos.ext.fircm.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.ssc.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.DecisionOption;

public class WorkflowApprovalPageCreditDeductionPluginTest {
    private static final String BILL = "er_dailyreimbursebill";
    /**
     * Node control JSON whose extNum list holds the credit-approval extension entry; createData
     * passes it as the task's control value to mark a credit node.
     */
    private static final String CREDIT_NODE = "{\"extNum\":[\"fircm_creditApprove#addCreditField\"]}";

    private FormView view;
    private Container panel;
    private WorkflowApprovalPageCreditDeductionPlugin plugin;

    /** 宿主：审批页面（含扩展面板），插件先给出实体类型，模型建在新类型上 */
    @BeforeEach
    void setUp() {
        Host.reset();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_approvalpage_bac");
        view = new FormView(null, param);
        panel = new Container("customeparamflexpanel");
        view.getRootControl().getItems().add(panel);
        // Puts the bill entity number in the page cache under entitynumber, the same value that
        // the credit argument and score rules below are saved with.
        view.getPageCache().put("entitynumber", BILL);
        plugin = new WorkflowApprovalPageCreditDeductionPlugin();
        view.addPlugin(plugin);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(new MainEntityType("wf_approvalpage_bac"));
        plugin.getEntityType(typeArgs);
        // The original type must stay unchanged; only the new type handed back through the event
        // args carries creditcontrol, so the model is built on that new type.
        assertNull(typeArgs.getOriginalEntityType().getProperty("creditcontrol"));
        assertTrue(typeArgs.getNewEntityType().getProperty("creditcontrol") instanceof MulBasedataProp);
        view.setModel(new BillModel(typeArgs.getNewEntityType()));
    }

    /**
     * Fires the plugin's after-create-data event for a task of the given category and control
     * JSON, on a node whose add-sign flag is addSign. Repeated calls within one test reuse the
     * same view and panel.
     */
    private void createData(String category, String control, boolean addSign) {
        TaskInfo task = new TaskInfo();
        task.setCategory(category);
        task.setControl(control);
        FlowElement node = new FlowElement();
        node.setAddSign(addSign);
        plugin.afterCreatNewDataForApprovalCustomEvent(
            new AfterCreatNewDataForApprovalCustomEvent(node, new AgentTaskHandleContext(task)));
    }

    /**
     * Runs the plugin's before-submit hook with a decision of the given audit type and returns the
     * event, so tests can read its cancel flag, message and variables.
     */
    private BeforeSubmitCustomEvent submit(String auditType) {
        BeforeSubmitCustomEvent event = new BeforeSubmitCustomEvent(new DecisionOption(auditType));
        plugin.beforeSubmitCustomEvent(event);
        return event;
    }

    @Test
    void creditNodeAddsFieldLimitsF7AndChecksRejection() {
        Host.save("fircm_creditarg", 1L, "billnumber", BILL, "userfield", "applier");
        // Rules 801 and 802 belong to this bill, with audit types "0" and "1"; 803 belongs to
        // another bill. The reject decision later keeps only 801, so filtering goes by both bill
        // and audit type.
        Host.save("fircm_subscorerule", 801L, "billnumber", BILL, "audittype", "0");
        Host.save("fircm_subscorerule", 802L, "billnumber", BILL, "audittype", "1");
        Host.save("fircm_subscorerule", 803L, "billnumber", "er_tripreimbursebill", "audittype", "0");

        createData("AuditTask", CREDIT_NODE, false);
        assertEquals(Boolean.TRUE, view.getVisible("customeparamflexpanel"));
        assertEquals(1, panel.getAddedControls().size());
        Map<String, Object> field = panel.getAddedControls().get(0);
        assertEquals("creditcontrol", field.get("key"));
        assertEquals("fircm_subscorerule", ((Map<?, ?>) field.get("field")).get("baseEntityId"));

        // Passing null is enough here; registration makes the plugin the only before-F7 listener
        // of the creditcontrol edit.
        plugin.registerListener(null);
        BasedataEdit edit = view.getControl("creditcontrol");
        assertEquals(Collections.singletonList(plugin), edit.getBeforeF7SelectListeners());
        view.getModel().setValue("combo_decision", "reject");
        ListShowParameter f7 = new ListShowParameter();
        plugin.beforeF7Select(new BeforeF7SelectEvent(edit, f7));
        List<QFilter> filters = f7.getListFilterParameter().getQFilters();
        assertEquals(1, filters.size());
        assertEquals("id", filters.get(0).getProperty());
        assertEquals("in", filters.get(0).getCP());
        assertEquals(Collections.singletonList(801L), filters.get(0).getValue());

        // With the decision reject and no rule chosen, submit is cancelled with the prompt to pick
        // a credit deduction item.
        BeforeSubmitCustomEvent refused = submit("reject");
        assertTrue(refused.isCancel());
        assertEquals("请选择审核信用扣分项。", refused.getVerifyInformation());
        DynamicObjectCollection rules = (DynamicObjectCollection) view.getModel().getValue("creditcontrol");
        // Adds a row pointing to rule 801 through fbasedataid_id, so the second submit passes. It
        // exposes the id as creditscorerule "801" and the audit type as "reject".
        rules.addNew().set("fbasedataid_id", 801L);
        BeforeSubmitCustomEvent passed = submit("reject");
        assertFalse(passed.isCancel());
        assertEquals("801", passed.getVariables().get("creditscorerule"));
        assertEquals("reject", passed.getVariables().get("audittype"));
    }

    @Test
    void noCreditFieldForAddSignOtherNodesOrBillsWithoutCreditArgument() {
        // The only credit argument is for a different bill, so even the last call, which has the
        // inputs that added the field in the first test, adds nothing.
        Host.save("fircm_creditarg", 1L, "billnumber", "er_tripreimbursebill", "userfield", "applier");
        // Each of these three calls differs from a credit node in one input: the add-sign flag is
        // set, the extNum is not for credit, or the task category is not AuditTask.
        createData("AuditTask", CREDIT_NODE, true);
        createData("AuditTask", "{\"extNum\":[\"other#ext\"]}", false);
        createData("YunzhijiaTask", CREDIT_NODE, false);
        createData("AuditTask", CREDIT_NODE, false);
        // Null means the panel's visibility was never set, unlike Boolean.TRUE in the credit case.
        assertNull(view.getVisible("customeparamflexpanel"));
        assertTrue(panel.getAddedControls().isEmpty());
        // The failed credit check is kept as the string false in the page cache, and a reject
        // submit then passes with no rule chosen.
        assertEquals("false", view.getPageCache().get("check_credit_result"));
        assertFalse(submit("reject").isCancel());
    }
}
