// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mservice.fircm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * 信用服务（fi/fircm 的 ICreditService）的替身，数据都在存储中：
 * fircm_creditarg（信用参数：{billnumber 单据实体, userfield 单据上"被扣分人"的字段, enable}），
 * fircm_subscorerule（扣分项：{billnumber, audittype "0" 不通过 / "1" 通过但有缺陷, score 扣的分数, enable}），
 * fircm_creditmodlog（信用变动记录：{userid, ruleid, points（扣分为 -score，零记录为 0）, source, description,
 * billnumber, billid, billno, histaskid, dto（传入的 JSON）, createtime}）。
 * enable 为空视为启用，"0" / false 为停用。
 * <ul>
 * <li>getCreditArgAppObj(billNumber, billId)：按该单据实体的信用参数读单据的 userfield，给出被扣分人的 id；
 * 没有信用参数时为 null，单据不存在或字段为空时为 -1。</li>
 * <li>deductCreditPoints(ruleIds, source, creditPointDTOJson, description)：每个扣分项写一行变动记录，返回其 id；
 * 扣分项不存在或已停用、DTO 中没有有效的 userId 时抛出异常（一行也不写）。</li>
 * <li>insertCreditModLogOfZero(creditPointDTOJson, source, description)：写一行 0 分的变动记录，返回其 id。</li>
 * <li>getSubScoreRuleIdsByBillNumAndType(entityNumber, auditType)：该单据、该审核类型的启用扣分项 id。</li>
 * <li>isConfigCreditArg(entityNumber)：该单据实体是否有启用的信用参数。</li>
 * </ul>
 */
public class CreditService {
    public static final String CREDIT_ARG = "fircm_creditarg";
    public static final String SUB_SCORE_RULE = "fircm_subscorerule";
    public static final String MOD_LOG = "fircm_creditmodlog";

    public Long getCreditArgAppObj(String billNumber, String billId) {
        DynamicObject arg = findCreditArg(billNumber);
        if (arg == null) {
            return null;
        }
        DynamicObject bill = billId == null ? null : DataStore.get(billNumber, billId);
        String userField = arg.getString("userfield");
        if (bill == null || userField == null || userField.trim().isEmpty()) {
            return -1L;
        }
        Object user = bill.get(userField.trim());
        long userId = user == null || "".equals(user) ? 0L : DynamicObject.toLong(user);
        return userId == 0L ? -1L : userId;
    }

    public List<Long> deductCreditPoints(List<Long> ruleIds, String source, String creditPointDTOJson,
            String description) {
        if (ruleIds == null || ruleIds.isEmpty()) {
            throw new KDException("没有要扣分的信用扣分项。");
        }
        JSONObject dto = parseDto(creditPointDTOJson);
        List<DynamicObject> rules = new ArrayList<>();
        for (Object ruleId : ruleIds) {
            DynamicObject rule = ruleId == null ? null : DataStore.get(SUB_SCORE_RULE, ruleId);
            if (rule == null || !enabled(rule)) {
                throw new KDException(String.format("信用扣分项 %s 不存在或已停用。", ruleId));
            }
            rules.add(rule);
        }
        List<Long> logIds = new ArrayList<>();
        for (DynamicObject rule : rules) {
            BigDecimal score = rule.getBigDecimal("score");
            BigDecimal points = score == null ? BigDecimal.ZERO : score.negate();
            logIds.add(writeLog(dto, rule.getLong("id"), points, source, creditPointDTOJson, description));
        }
        return logIds;
    }

    public Long insertCreditModLogOfZero(String creditPointDTOJson, String source, String description) {
        JSONObject dto = parseDto(creditPointDTOJson);
        return writeLog(dto, 0L, BigDecimal.ZERO, source, creditPointDTOJson, description);
    }

    public List<Long> getSubScoreRuleIdsByBillNumAndType(String entityNumber, String auditType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject rule : DataStore.find(SUB_SCORE_RULE, new QFilter[] {
            new QFilter("billnumber", "=", entityNumber), new QFilter("audittype", "=", auditType)})) {
            if (enabled(rule)) {
                ids.add(rule.getLong("id"));
            }
        }
        return ids;
    }

    public Boolean isConfigCreditArg(String entityNumber) {
        return findCreditArg(entityNumber) != null;
    }

    private static DynamicObject findCreditArg(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        for (DynamicObject arg : DataStore.find(CREDIT_ARG, new QFilter[] {
            new QFilter("billnumber", "=", entityNumber)})) {
            if (enabled(arg)) {
                return arg;
            }
        }
        return null;
    }

    private static boolean enabled(DynamicObject row) {
        Object enable = row.get("enable");
        return enable == null || "".equals(enable) || DynamicObject.toBoolean(enable);
    }

    private static JSONObject parseDto(String json) {
        JSONObject dto = json == null ? null : JSON.parseObject(json);
        if (dto == null || dto.getLongValue("userId") <= 0L) {
            throw new KDException(String.format("信用扣分对象中没有被扣分人：%s", json));
        }
        return dto;
    }

    private static Long writeLog(JSONObject dto, long ruleId, BigDecimal points, String source, String json,
            String description) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(MOD_LOG));
        log.set("userid", dto.getLongValue("userId"));
        log.set("ruleid", ruleId);
        log.set("points", points);
        log.set("source", source);
        log.set("description", description);
        log.set("billnumber", dto.getString("billNumber"));
        log.set("billid", dto.getString("billId"));
        log.set("billno", dto.getString("billNo"));
        log.set("histaskid", dto.getLongValue("hisTaskId"));
        log.set("dto", json);
        log.set("createtime", new Date());
        return (Long) DataStore.save(log);
    }
}
