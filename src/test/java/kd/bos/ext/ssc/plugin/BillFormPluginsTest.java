/*
 * Tests three bill page plugins that show, hide and unlock controls from a JSON attribute
 * configuration, plus a save-validator plugin that counts entry rows for the parent page. open
 * builds an edit-mode bill view whose control tree holds fields, an entry, two toolbars, a label
 * and pagepanel, then calls initialize and afterBindData in that order. The first plugin reads its
 * configuration through task, task bill and child rows, and the V2 plugin reads it from custom
 * parameters. loadBill registers entry and multi-basedata properties, opens the bill under a
 * parent page, and tests check which row counts reach the parent's page cache.
 */
package kd.bos.ext.ssc.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.ssc.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;

public class BillFormPluginsTest {
    /** 字段 amount、分录字段 entryamount 解锁，memo 隐藏（质检任务为 remark），工具条 tbshown 与标签 lbl 显示，按钮 bar_del 隐藏 */
    private static final String CONFIG = "[{\"ctrlapnumber\":\"amount\",\"ctrlaptype\":\"field\",\"hide\":false,\"modify\":true},"
        + "{\"ctrlapnumber\":\"entryamount\",\"ctrlaptype\":\"field\",\"hide\":false,\"modify\":true},"
        + "{\"ctrlapnumber\":\"remark\",\"ctrlaptype\":\"field\",\"hide\":false,\"qualitytaskhide\":true,\"modify\":false},"
        + "{\"ctrlapnumber\":\"memo\",\"ctrlaptype\":\"field\",\"hide\":true,\"qualitytaskhide\":false,\"modify\":false},"
        + "{\"ctrlapnumber\":\"tbshown\",\"ctrlaptype\":\"AdvConToolbarAp\",\"hide\":false,\"qualitytaskhide\":false,\"modify\":false},"
        + "{\"ctrlapnumber\":\"tbshown.bar_del\",\"ctrlaptype\":\"BarItemAp\",\"hide\":true,\"modify\":false},"
        + "{\"ctrlapnumber\":\"lbl\",\"ctrlaptype\":\"labelorimage\",\"hide\":false,\"modify\":false}]";

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /** 宿主：单据页面，控件树中有字段、分录、工具条、标签与 pagepanel；插件依次收到 initialize、afterBindData */
    private static BillView open(AbstractFormPlugin plugin, Object... customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("er_dailyreimbursebill");
        param.setStatus(OperationStatus.EDIT);
        for (int i = 0; i < customParams.length; i += 2) {
            param.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        BillView view = new BillView(null, param);
        // pagepanel wraps its own toolbar tbpage; tests expect pagepanel hidden while tbpage
        // itself is left untouched.
        view.getRootControl().getItems().add(new Container("pagepanel", new Toolbar("tbpage")));
        Toolbar main = new Toolbar("tbmain", new Control("bar_save"));
        Toolbar shown = new Toolbar("tbshown", new Control("bar_del"), new Control("bar_add"));
        view.getRootControl().getItems().add(new Container("headpanel", new FieldEdit("amount"),
            new FieldEdit("remark"), new FieldEdit("memo"), new Label("lbl"), new Container("expenseentry"),
            new FieldEdit("entryamount", "expenseentry"), new Container("bars", main, shown)));
        view.addPlugin(plugin);
        // Called in the page's order: initialize first, then afterBindData with no event.
        plugin.initialize();
        plugin.afterBindData(null);
        return view;
    }

    /**
     * Hidden means visibility was set to false explicitly; assertUntouched checks for null,
     * meaning the key was never set.
     */
    private static void assertHidden(FormView view, String... keys) {
        for (String key : keys) {
            assertEquals(Boolean.FALSE, view.getVisible(key), key);
        }
    }

    private static void assertUntouched(FormView view, String... keys) {
        for (String key : keys) {
            assertNull(view.getVisible(key), key);
        }
    }

    private static DynamicObjectCollection entry(Object... fieldValues) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity"));
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        rows.add(row);
        return rows;
    }

    @Test
    void taskBillConfigurationControlsTheBillPage() {
        // Task 1 has billtype 500 and tasktypeid 600; task bill 500 has an entry row for task type
        // 600 pointing to child 700; child 700 holds CONFIG. The page gets taskID 1 and pooltype 1
        // to start this lookup.
        Host.save("task_task", 1L, "pooltype", "1", "billtype", 500L, "tasktypeid", 600L);
        Host.save("task_taskbill", 500L, "entryentity", entry("tasktype", 600L, "childpkid", 700L));
        Host.save("task_taskbill_child", 700L, "billattriconfigjson_tag", CONFIG);

        BillView view = open(new BillAttributeControlFormPlugin(), "taskID", "1", "pooltype", "1");
        // Unlocking amount writes lock metadata l=0 and enables it. The entry field gets the same
        // l=0 through a single setColProp call on expenseentry.
        assertEquals(Collections.singletonMap("l", 0), view.getControlMetadata("amount"));
        assertEquals(Boolean.TRUE, view.getEnable("amount"));
        List<ClientViewProxy.Call> calls = view.getClientViewProxy().getCalls();
        assertEquals(1, calls.size());
        assertEquals("expenseentry", calls.get(0).getKey());
        assertEquals("setColProp", calls.get(0).getMethod());
        assertArrayEquals(new Object[] {"entryamount", "l", 0}, calls.get(0).getArgs());
        assertEquals(Boolean.TRUE, view.getEnable("entryamount"));
        // The label is shown both through metadata vi=63 and through visibility true.
        assertEquals(Collections.singletonMap("vi", 63), view.getControlMetadata("lbl"));
        assertEquals(Boolean.TRUE, view.getVisible("lbl"));
        // In non-quality mode the plugin hides memo, tbmain (not in the configuration), the
        // configured bar_del, pagepanel, and titlepanelflex, which is not in the control tree.
        // remark, tbshown and bar_add are left untouched.
        assertHidden(view, "memo", "tbmain", "bar_del", "pagepanel", "titlepanelflex");
        assertUntouched(view, "remark", "tbshown", "bar_add", "amount", "tbpage");
    }

    @Test
    void v2ConfigurationFromCustomParamsForQualityTask() {
        // The V2 plugin takes CONFIG from billAttributeConfig and the quality flag from
        // isQualityTask, so no task rows are saved.
        BillView view = open(new BillAttributeControlV2FormPlugin(), "billAttributeConfig", CONFIG,
            "isQualityTask", Boolean.TRUE);
        // In quality mode no field is unlocked: there is no metadata, no enable state and no
        // client call. remark is hidden through qualitytaskhide, and memo is left alone.
        assertNull(view.getControlMetadata("amount"));
        assertTrue(view.getEnableStates().isEmpty());
        assertTrue(view.getClientViewProxy().getCalls().isEmpty());
        assertEquals(Collections.singletonMap("vi", 63), view.getControlMetadata("lbl"));
        assertEquals(Boolean.TRUE, view.getVisible("lbl"));
        assertHidden(view, "remark", "tbmain", "bar_del", "pagepanel", "titlepanelflex");
        assertUntouched(view, "memo", "tbshown", "bar_add", "amount");
    }

    @Test
    void qualityCheckHidesEveryToolbar() {
        // Hides both toolbars in the tree plus pagepanel and titlepanelflex, but leaves tbpage
        // inside pagepanel, the containers and plain controls alone.
        BillView view = open(new QualityCheckHideToolBarPlugin());
        assertHidden(view, "tbmain", "tbshown", "pagepanel", "titlepanelflex");
        assertUntouched(view, "tbpage", "bars", "headpanel", "bar_save", "amount");
    }

    /** 宿主：父页面打开类型为 type 的单据，分录 expenseentry 有两行；插件收到 afterLoadData；返回父页面 */
    private static FormView loadBill(MainEntityType type) {
        DynamicObjectType rowType = new DynamicObjectType("expenseentry");
        // These registrations give the model expenseentry, accountentry and attachments
        // collections; rows are added only to expenseentry.
        type.registerCollectionProperty(new EntryProp("expenseentry", rowType));
        type.registerCollectionProperty(new EntryProp("accountentry", new DynamicObjectType("accountentry")));
        type.registerCollectionProperty(new MulBasedataProp("attachments", new DynamicObjectType("attachments")));
        EntityMetadataCache.register(type);
        FormView parent = new FormView(null, new FormShowParameter());
        FormShowParameter param = new FormShowParameter();
        param.setFormId(type.getName());
        // The counts are asserted on the parent's page cache, which is reached through this parent
        // page id.
        param.setParentPageId(parent.getPageId());
        BillView view = new BillView(null, param);
        BillModel model = new BillModel(type);
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("expenseentry");
        rows.add(new DynamicObject(rowType));
        rows.add(new DynamicObject(rowType));
        view.setModel(model);
        SscSaveValidatorPlugin plugin = new SscSaveValidatorPlugin();
        view.addPlugin(plugin);
        plugin.initialize();
        // Only afterLoadData follows initialize here, so the counts written to the parent come
        // from the two rows already in the model.
        plugin.afterLoadData(null);
        return parent;
    }

    @Test
    void reimbursementBillEntryRowCountsGoToParentCache() {
        FormView parent = loadBill(new MainEntityType("er_dailyreimbursebill"));
        // Each entry yields a key of ssc_er_bill_ plus the entry key, holding its row count. The
        // empty accountentry gives "0", and the multi-basedata attachments property gets no key.
        assertEquals("2", parent.getPageCache().get("ssc_er_bill_expenseentry"));
        assertEquals("0", parent.getPageCache().get("ssc_er_bill_accountentry"));
        assertNull(parent.getPageCache().get("ssc_er_bill_attachments"));
    }

    @Test
    void inheritedReimbursementCountsOtherBillLeavesCacheAlone() {
        MainEntityType daily = new MainEntityType("er_dailyreimbursebill");
        // The inherited type lists META_DAILY, the id of the registered daily bill type, in its
        // inherit path, so it is counted like a daily bill. A path with only META_BASE leaves the
        // cache empty.
        daily.setId("META_DAILY");
        EntityMetadataCache.register(daily);
        MainEntityType inherited = new MainEntityType("xx_mydailybill");
        inherited.setInheritPath("META_BASE,META_DAILY");
        assertEquals("2", loadBill(inherited).getPageCache().get("ssc_er_bill_expenseentry"));

        MainEntityType other = new MainEntityType("xx_otherbill");
        other.setInheritPath("META_BASE");
        assertNull(loadBill(other).getPageCache().get("ssc_er_bill_expenseentry"));
    }
}
