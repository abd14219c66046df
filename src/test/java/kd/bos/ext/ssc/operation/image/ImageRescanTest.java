/*
 * Tests the rescan and cancel-rescan operations on a daily reimbursement bill. setUp registers
 * both operation services on the bill's entity type. The bill helper seeds the bill, its image map
 * row and the image system row. rescan runs the ImageRescan form operation against a bill view,
 * while cancelRescan goes through OperationServiceHelper with no view. The tests then read back
 * state, message and operator fields to see what each operation changed.
 */
package kd.bos.ext.ssc.operation.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.ssc.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ImageRescanTest {
    private static final String BILL = "er_dailyreimbursebill";

    private BillView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        MainEntityType type = new MainEntityType(BILL);
        // The operation key rescan and the executeOperate call with cancelrescan both depend on
        // these keys being registered on the type.
        type.registerOperation("rescan", ImageRescanService.class);
        type.registerOperation("cancelrescan", ImageCancelRescanService.class);
        EntityMetadataCache.register(type);
    }

    /** 单据 id；state 不为 null 时有影像映射（id 同单据），影像编号非空时影像系统中有该影像（状态同映射） */
    private static void bill(long id, String state, String imageNumber) {
        Host.save(BILL, id, "billno", "B" + id);
        if (state != null) {
            // needimagescan starts at "2" so the rescan test can see it switch to "1".
            Host.save("task_billimagemap", id, "billid", String.valueOf(id), "imagenumber", imageNumber,
                "imagestate", state, "needimagescan", "2");
        }
        // An empty image number still creates the map row but no image system row; the rescan test
        // expects such a bill to be refused as having no image.
        if (imageNumber != null && !imageNumber.isEmpty()) {
            Host.save("image_system", id, "imagenumber", imageNumber, "state", state);
        }
    }

    /** 宿主：单据页面上执行退扫表单操作 */
    private OperationResult rescan(long billId, String... variables) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(BILL);
        // Each call makes a fresh view and keeps it in the field, replacing the previous one, so
        // tests can read its notices afterwards.
        view = new BillView(null, param);
        view.setModel(new BillModel(EntityMetadataCache.getDataEntityType(BILL), Host.load(BILL, billId)));
        ImageRescan operate = new ImageRescan();
        operate.setView(view);
        operate.setOperateKey("rescan");
        operate.setEntityId(BILL);
        // Variables come as name/value pairs, for example auditnumber followed by SSC_ReScan_01.
        operate.setOption(option(variables));
        return operate.execute();
    }

    private static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    private static OperationResult cancelRescan(long billId, String... variables) {
        return OperationServiceHelper.executeOperate("cancelrescan", BILL, new Object[] {billId}, option(variables));
    }

    private static String state(String entity, long id, String field) {
        return Host.load(entity, id).getString(field);
    }

    @Test
    void rescanSendsNormalImageBack() {
        bill(900L, "2", "IMG900");
        OperationResult result = rescan(900L);
        assertTrue(result.isSuccess());
        assertEquals("影像退回重扫成功。", result.getMessage());
        // A state "2" image moves to "3" in both the image system and the map. The image gets the
        // workflow rescan message and the current user as operator, and needimagescan turns to
        // "1".
        assertEquals("3", state("image_system", 900L, "state"));
        assertEquals("工作流审批退回重扫", state("image_system", 900L, "message"));
        assertEquals(String.valueOf(Host.USER), state("image_system", 900L, "operatorid"));
        assertEquals("3", state("task_billimagemap", 900L, "imagestate"));
        assertEquals("1", state("task_billimagemap", 900L, "needimagescan"));
        assertTrue(view.getNotices().isEmpty());
    }

    @Test
    void workflowCheckModeOnlyValidates() {
        bill(900L, "4", "IMG900");
        // With auditnumber SSC_ReScan_01 the operation only validates, and with audit_01 it skips;
        // neither call changes state "4".
        OperationResult checked = rescan(900L, "auditnumber", "SSC_ReScan_01");
        assertTrue(checked.isSuccess());
        assertEquals("校验成功,可以退扫。", checked.getMessage());
        OperationResult skipped = rescan(900L, "auditnumber", "audit_01");
        assertTrue(skipped.isSuccess());
        assertEquals("工作流不执行退扫操作。", skipped.getMessage());
        assertEquals("4", state("image_system", 900L, "state"));
        assertEquals("4", state("task_billimagemap", 900L, "imagestate"));
    }

    @Test
    void rescanRefusesBillsWithoutImageOrInWrongState() {
        bill(901L, null, null);
        bill(902L, "2", "");
        bill(903L, "3", "IMG903");
        String noImage = "此单据不支持影像。";
        String wrongState = "只有正常或影像重传状态的单据才可以退扫。";
        // Bill 901 (no map row) and bill 902 (empty image number) fail as having no image, and
        // bill 903 in state "3" fails on its state. Each failure is also shown as exactly one
        // error notice on the view.
        for (long id = 901L; id <= 903L; id++) {
            OperationResult result = rescan(id);
            assertFalse(result.isSuccess());
            assertEquals(id == 903L ? wrongState : noImage, result.getMessage());
            assertEquals(Arrays.asList(result.getMessage()), Host.notices(view, "error"));
        }
        // A refusal leaves the map state as it was.
        assertEquals("3", state("task_billimagemap", 903L, "imagestate"));
    }

    @Test
    void cancelRescanReturnsImageToNormal() {
        bill(900L, "3", "IMG900");
        OperationResult result = cancelRescan(900L);
        assertTrue(result.isSuccess());
        assertEquals("影像取消退回重扫成功。", result.getMessage());
        assertEquals("2", state("image_system", 900L, "state"));
        assertEquals("取消退回重扫", state("image_system", 900L, "message"));
        assertEquals("2", state("task_billimagemap", 900L, "imagestate"));
    }

    @Test
    void cancelRescanRefusalsAnswerSuccessForWorkflow() {
        bill(901L, null, null);
        bill(902L, "2", "IMG902");
        String noImage = "此单据不支持影像。";
        String wrongState = "只有影像退回重扫状态的单据才可以取消退回重扫。";
        // Runs once with no variables and once with wf=true. The messages are the same, but only
        // the workflow run reports success, and neither run changes state "2".
        for (String[] variables : new String[][] {{}, {"wf", "true"}}) {
            OperationResult missing = cancelRescan(901L, variables);
            OperationResult normal = cancelRescan(902L, variables);
            assertEquals(noImage, missing.getMessage());
            assertEquals(wrongState, normal.getMessage());
            assertEquals(variables.length > 0, missing.isSuccess());
            assertEquals(variables.length > 0, normal.isSuccess());
        }
        assertEquals("2", state("image_system", 902L, "state"));
        assertEquals("2", state("task_billimagemap", 902L, "imagestate"));
    }
}
