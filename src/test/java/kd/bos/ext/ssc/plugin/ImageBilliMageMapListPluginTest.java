/*
 * Drives ImageBilliMageMapListPlugin the way the list host would. Each test stores records with
 * Host.save, then fires the filter-panel init, data-provider creation, column creation and
 * image-number hyperlink events against a ListView on task_billimagemap. Helpers wrap each event
 * and hand back what the plugin produced, so tests can check combo items, loaded rows, hyperlink
 * flags, opened URLs and the notices the view collected. setUp calls Host.reset and attaches a
 * freshly initialized plugin before every test, so each test builds its own records.
 */
package kd.bos.ext.ssc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.ext.ssc.Host;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class ImageBilliMageMapListPluginTest {
    private ListView view;
    private ImageBilliMageMapListPlugin plugin;

    @BeforeEach
    void setUp() {
        Host.reset();
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("task_billimagemap");
        view = new ListView(null, param);
        plugin = new ImageBilliMageMapListPlugin();
        view.addPlugin(plugin);
        // initialize runs after addPlugin, so the plugin is already attached to the view when it
        // sets itself up.
        plugin.initialize();
    }

    /** 宿主：筛选面板的 ssc 列默认值为 sscId，返回扫描人列的下拉项标题 */
    private List<String> scannerCaptions(String sscId) {
        CommonFilterColumn ssc = new CommonFilterColumn("ssc.id");
        // The ssc column's default filter is a map whose "Value" entry lists the chosen ssc id;
        // "100" here matches the user group saved with orgfield 100 in the first test.
        ssc.setDefaultFilter(Collections.singletonMap("Value", Arrays.asList((Object) sscId)));
        CommonFilterColumn scanner = new CommonFilterColumn("nextscanuserid.id");
        List<FilterColumn> columns = Arrays.asList(ssc, scanner);
        plugin.filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(columns)));
        // Items come back as "caption=value", so user 张三 with id 21 becomes "张三=21" and the
        // unrestricted item with an empty value becomes "不限=".
        return scanner.getComboItems().stream().map(i -> i.getCaption() + "=" + i.getValue())
            .collect(Collectors.toList());
    }

    /** 宿主：插件给出数据提供者，列表刷新 */
    private DynamicObjectCollection loadRows() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        plugin.beforeCreateListDataProvider(args);
        // The plugin's provider is installed before refresh so the rows returned below are loaded
        // through it.
        view.getBillList().setListDataProvider(args.getListDataProvider());
        view.refresh();
        return view.getBillList().getData();
    }

    private HyperLinkClickArgs clickImageNumber(Object... selected) {
        BillList list = view.getBillList();
        // Passing no ids or several ids is how the second test reaches the no-selection and batch
        // refusals.
        list.selectRows(selected);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, "imagenumber"));
        plugin.billListHyperLinkClick(args);
        return args;
    }

    /**
     * Saves one image map record; scanUser is the external scanner id that the first test maps to
     * a person through sysint_mapping.
     */
    private static void map(long id, String state, String imageNumber, String scanUser) {
        Host.save("task_billimagemap", id, "imagestate", state, "imagenumber", imageNumber, "scanuserid", scanUser);
    }

    @Test
    void listsNormalImagesWithScannersLinkAndScannerNames() {
        DynamicObjectCollection users = new DynamicObjectCollection();
        // Users 21 and 22 form the group of org 100; user 23 exists but is outside the group, so
        // the combo must not offer it.
        for (long userId : new long[] {21L, 22L}) {
            users.add(new DynamicObject(new DynamicObjectType("entryentity")));
            users.get(users.size() - 1).set("userfield", userId);
        }
        Host.save("task_usergroup", 1L, "orgfield", 100L, "entryentity", users);
        Host.save("bos_user", 21L, "name", "张三");
        Host.save("bos_user", 22L, "name", "李四");
        Host.save("bos_user", 23L, "name", "外人");
        // Only record 1 is expected in the list; record 2 differs in imagestate, "3" instead of
        // "2".
        map(1L, "2", "IMG1", "E1");
        map(2L, "3", "IMG2", "E1");
        Host.save("image_system", 1L, "imagenumber", "IMG1", "state", "2");
        Host.save("image_config", 1L, "serverurl", "http://img/view");
        // External id E1 maps to bos_person 31, whose name 王五 the row shows as
        // nextscanuserid.name.
        Host.save("sysint_mapping", 1L, "systemid", 1L, "entitynumber", "bos_person", "externalid", "E1",
            "internalid", 31L);
        Host.save("bos_person", 31L, "name", "王五");

        assertEquals(new HashSet<>(Arrays.asList("张三=21", "李四=22")), new HashSet<>(scannerCaptions("100")));
        DynamicObjectCollection rows = loadRows();
        assertEquals(1, rows.size());
        assertEquals("IMG1", rows.get(0).getString("imagenumber"));
        assertEquals("王五", rows.get(0).getString("nextscanuserid.name"));
        ListColumn billNo = new ListColumn("billno");
        ListColumn imageNumber = new ListColumn("imagenumber");
        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(Arrays.asList(billNo, imageNumber)));
        assertTrue(imageNumber.isHyperlink() && !billNo.isHyperlink());
        HyperLinkClickArgs args = clickImageNumber(1L);
        // Clicking record 1 is expected to cancel the event and open the configured serverurl with
        // imageNumber and userId as query parameters; startsWith allows more text after userId.
        assertTrue(args.isCancel());
        assertEquals(1, view.getOpenedUrls().size());
        assertTrue(view.getOpenedUrls().get(0).startsWith("http://img/view?imageNumber=IMG1&userId=10"));
        assertTrue(view.getNotices().isEmpty());
    }

    @Test
    void noScannersNoSelectionBatchNoImageAndUnmappedScanner() {
        map(1L, "2", "IMG9", "E1");
        map(2L, "2", "IMG8", "E2");

        // No user group is saved for org 200, so only the unrestricted item with an empty value is
        // offered.
        assertEquals(Collections.singletonList("不限="), scannerCaptions("200"));
        // Three clicks follow: none selected, two selected, then record 1 alone, whose IMG9 has no
        // image_system record.
        clickImageNumber();
        clickImageNumber(1L, 2L);
        clickImageNumber(1L);
        // Refusals split by notice kind: the no-selection and no-image texts are messages, while
        // the batch refusal is a tip.
        assertEquals(Arrays.asList("请选择影像。", "单据无影像，请先上传影像"), Host.notices(view, "message"));
        assertEquals(2, loadRows().size());
        // Neither E1 nor E2 has a sysint_mapping, which the second tip reports.
        assertEquals(Arrays.asList("不支持批量操作，请重新选择数据。", "当前扫描员在EAS系统和苍穹系统中无法匹配"),
            Host.notices(view, "tip"));
        assertTrue(view.getOpenedUrls().isEmpty());
    }
}
