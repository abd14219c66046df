/*
 * When a bill finishes loading, checks whether its entity is one of four fixed entity names or
 * inherits from one of them. If so, it stores each entry's initial row count, as text, in the
 * parent page's cache under a prefixed key, and logs one summary line per entry. Without a parent
 * view it logs an error and stores nothing. The inheritance check resolves each id on the entity's
 * inheritance path to an entity number and compares it with the same name set.
 */
package kd.bos.ext.ssc.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 记录报销类单据各分录的初始行数到父页面缓存
 */
public class SscSaveValidatorPlugin extends AbstractBillPlugIn {
    private static Log log = LogFactory.getLog(SscSaveValidatorPlugin.class);
    /**
     * Cache key prefix. For example, an entry named items gets the key ssc_er_bill_items.
     */
    private static final String PREFIX = "ssc_er_bill_";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = this.getModel();
        MainEntityType entityType = model.getDataEntityType();
        String billEntityName = entityType.getName();
        Set<String> erBillEntitySet = new HashSet<>(Arrays.asList(
                "er_tripreimbursebill", "er_dailyreimbursebill", "er_publicreimbursebill", "er_dailyloanbill"));
        isInheritErBill(erBillEntitySet, entityType);
        // Because of short-circuiting, the inheritance lookup only matters when the entity name
        // itself is not in the set.
        if (!erBillEntitySet.contains(billEntityName) && !isInheritErBill(erBillEntitySet, entityType)) {
            // 非报销类单据不处理
            return;
        }
        // 获取父页面formView
        IFormView parentView = this.getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            log.error("errror: parentView is null");
            return;
        }

        IPageCache parentPageCache = parentView.getPageCache();
        log.info("父页面表单id: formId = " + parentView.getEntityId() + ". 开始记录单据各分录行数");
        DynamicObject dataEntity = model.getDataEntity(true);
        List<ICollectionProperty> collectionProperties = dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(true);
        log.info("collectionProperties.size = " + collectionProperties.size());
        StringBuilder sb = new StringBuilder();
        for (ICollectionProperty collProperty : collectionProperties) {
            // Only collection properties that are entries are counted; other collection properties
            // are skipped.
            if (collProperty instanceof EntryProp) {
                String entryName = collProperty.getName();
                String rowCount = String.valueOf(model.getEntryRowCount(entryName));
                // For example, an entry with display name Travel, name items and 3 rows adds the
                // line "Travel[items] 初始行数:3" to the summary.
                sb.append(String.format(ResManager.loadKDString("%1$s[%2$s] 初始行数:%3$s\n", "SscSaveValidatorPlugin_0", "bos-ext-ssc", new Object[0]),
                    collProperty.getDisplayName(), entryName, rowCount));
                // 保存行数数据到父页面缓存中
                parentPageCache.put(PREFIX + entryName, rowCount);
            }
        }
        // Logs the summary only when at least one entry was counted.
        if (sb.length() > 0) {
            log.info(sb.toString());
        }
    }
    // 根据配置的类型，判断是否继承于指定的单据类型
    private boolean isInheritErBill(Set<String> erBillEntitySet, MainEntityType entityType) {
        // The inheritance path is a comma-separated list of entity ids. Each id is turned into an
        // entity number, and the loop returns true at the first number found in the set.
        String[] inheritEntities = entityType.getInheritPath().split(",");
        int len = inheritEntities.length;
        for (int i = 0; i < len; i++) {
            String inheritEntityNum = MetadataDao.getEntityNumberById(inheritEntities[i]);
            if (erBillEntitySet.contains(inheritEntityNum)) {
                return true;
            }
        }
        return false;
    }
}
