// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.impl.DataStore;

/**
 * 操作日志：每条写成存储中的一行 bos_log {userid, optime, formid, bizobjid, opname, opdescription}。
 */
public class LogServiceHelper {
    public static final String ENTITY = "bos_log";

    /** 写入一条日志，返回其 id；没有操作时间的记为当前时间 */
    public static Object addLog(AppLogInfo logInfo) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("userid", logInfo.getUserID());
        row.set("optime", logInfo.getOpTime() == null ? new Date() : logInfo.getOpTime());
        row.set("formid", logInfo.getFormID());
        row.set("bizobjid", logInfo.getBizObjID());
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        return DataStore.save(row);
    }
}
