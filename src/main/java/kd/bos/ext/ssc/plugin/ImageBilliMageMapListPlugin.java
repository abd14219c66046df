/*
 * Configures the bill–image mapping list and its filters, and fills in scanner names when rows
 * load. On start-up the list only shows rows whose imagestate is "2". When the filter panel is
 * built, the shared-service-center id is taken from the ssc.id filter default and kept in the page
 * cache. That id then drives the scanner combo, filled from the task user groups of that center.
 * Clicking an image number opens the image viewer URL for one selected row. A custom data provider
 * fills each loaded row's next-scanner name through an integration lookup.
 */
package kd.bos.ext.ssc.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.SeqColumnType;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/**
 * 单据影像映射列表插件
 */
public class ImageBilliMageMapListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    /**
     * Used by the data provider to record failed scanner-name lookups together with their stack
     * traces.
     */
    private static final Log log = LogFactory.getLog(ImageBilliMageMapListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        //按影像状态过滤数据
        BillList list = this.getControl("billlistap");
        // The filter is attached before any data loads, so every query of billlistap also carries
        // imagestate = "2".
        FilterParameter filter = new FilterParameter();
        // 设置过滤条件
        filter.setFilter(new QFilter("imagestate", "=", "2"));
        list.setFilterParameter(filter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            Map<String, List<Object>> mapSsc = new HashMap<>();
            // The page cache keeps sscid for the life of this page; null means the center id has
            // not been stored yet on this page.
            String ssc = getPageCache().get("sscid");
            // !非第一次加载
            if (ssc == null) {
                // 1、获取sscid
                if (commonFilterColumn.getFieldName().equals("ssc.id")) {
                    // The default filter keeps its values under "Value"; only the first element is
                    // taken as the center id and cast to String.
                    mapSsc = commonFilterColumn.getDefaultFilter();
                    if (mapSsc != null) {
                        List<Object> list = mapSsc.get("Value");
                        if (list.size() > 0) {
                            String sscid = (String) list.get(0);
                            getPageCache().put("sscid", sscid);
                        }
                    }
                }
            } else {
                // 非第一次打开单据
                getPageCache().put("sscid", ssc);
            }
            // 根据sscid显示扫码人下拉列表
            if (commonFilterColumn.getFieldName().equals("nextscanuserid.id")) {
                // Both columns are handled in the same loop, so sscid is only set here if the
                // ssc.id column came earlier in the common filter columns.
                String sscid = getPageCache().get("sscid");
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                // The items are cleared before any check, so when no center id is known the
                // scanner combo is left with no items.
                listcomitem.clear();
                if (sscid != null) {
                    List<ComboItem> scaner = makeListComitem(Long.parseLong(sscid));
                    // A center with no group members still gets one selectable item whose value is
                    // an empty string.
                    if (scaner.size() == 0) {
                        scaner.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "ImageBilliMageMapListPlugin_0",
                            "bos-ext-ssc", new Object[0])), ""));
                    }
                    commonFilterColumn.setComboItems(scaner);
                }
            }
        }
    }

    /**
     * 根据taskusergroup 构建扫描人 下拉列表
     *
     * @param sscid
     * @return List<ComboItem>
     */
    public List<ComboItem> makeListComitem(Long sscid) {
        // Each user row becomes one combo item, with the user name as caption and the user id as
        // value; a null collection gives an empty list.
        List<ComboItem> listcomitem = new ArrayList<>();
        // 循环添加扫描人
        DynamicObjectCollection col = getUserInSSCDef(sscid);
        if (col != null) {
            for (DynamicObject taskRow : col) {
                String caption = taskRow.getString("name");
                String value = taskRow.getString("id");
                listcomitem.add(new ComboItem(new LocaleString(caption), value));
            }
        }
        return listcomitem;
    }

    /**
     * Runs two queries: first the member ids of the center's task user groups, then the names of
     * those users in bos_user.
     */
    private DynamicObjectCollection getUserInSSCDef(Long sscId) {
        // 1、根据SSCId 找到task_usergroup所有人员
        // 构造orm
        ORM orm = ORM.create();
        String selectField = "id,name";
        DataSet ds = null;
        DataSet userDs = null;
        try {
            // The user groups are matched by their orgfield, which must equal the center id.
            QFilter sscIdfilter = new QFilter("orgfield", "=", sscId);
            // 2、查询用户组中的人员id
            userDs = orm.queryDataSet("ssc.SscUnitEditPlugin.getDptNameByUserid", "task_usergroup", "entryentity.userfield id",
                new QFilter[] {sscIdfilter});
            DynamicObjectCollection userCollection = ORMUtil.toDynamicObjectCollection(userDs, "task_usergroup");
            // No members gives null rather than an empty collection; makeListComitem treats null
            // as no users.
            if (userCollection.size() == 0) {
                return null;
            }
            List<Long> idArr = new ArrayList<>();
            for (DynamicObject userObj : userCollection) {
                idArr.add(userObj.getLong("id"));
            }
            // 3、根据id查询bos_user，获取用户名称
            QFilter idFilter = new QFilter("id", "in", idArr);
            ds = orm.queryDataSet("ssc.SscUnitEditPlugin.getDptNameByUserid", "bos_user", selectField, new QFilter[] {idFilter});
            return ORMUtil.toDynamicObjectCollection(ds, "bos_user");
        } finally {
            if (userDs != null) {
                userDs.close();
            }
            if (ds != null) {
                ds.close();
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Only the column with key imagenumber becomes a hyperlink; every other column keeps its
        // default look.
        List<IListColumn> listcontrol = args.getListColumns();
        for (int i = 0; i < listcontrol.size(); i++) {
            IListColumn listcolumn = listcontrol.get(i);
            String key = ((Control)listcolumn).getKey();
            if ("imagenumber".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the platform's own hyperlink handling, so only the image viewer below
        // is opened.
        args.setCancel(true);
        String fileldName = args.getHyperLinkClickEvent().getFieldName();
        if ("imagenumber".equals(fileldName)) {
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            // Exactly one selected row is needed: zero rows shows a message and more than one
            // shows a tip; both return early.
            if (selectedRows.size() == 0) {
                getView().showMessage(
                    ResManager.loadKDString("请选择影像。", "ImageBilliMageMapListPlugin_1", "bos-ext-ssc", new Object[0]));
                return;
            }
            if (selectedRows.size() > 1) {
                getView()
                    .showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "MytaskListPlugin_12", "bos-ext-ssc", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            if (null != primaryKeyValue && !"".equals(primaryKeyValue)) {
                // Loads just the imagenumber property of the mapping record for the clicked row's
                // primary key.
                DynamicObject imagebillmap = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "task_billimagemap", "imagenumber");
                String imagenumber = imagebillmap.getString("imagenumber");
                String userID = String.valueOf(RequestContext.get().getUserId());
                String userName = String.valueOf(RequestContext.get().getUserName());
                try {
                    // The viewer URL is built from the image number and the current user's id and
                    // name; a null URL means the bill has no image yet.
                    String url = ImageServiceHelper.viewPhoto(imagenumber, userID, userName);
                    if (url == null) {
                        getView().showMessage(
                            ResManager.loadKDString("单据无影像，请先上传影像", "ImageBilliMageMapListPlugin_4", "bos-ext-ssc", new Object[0]));
                    } else {
                        getView().openUrl(url);
                    }
                } catch (Exception e) {
                    // Any failure is logged and rethrown as a KDException, so the user sees the
                    // error instead of a silent failure.
                    BizLog.log(e.toString());
                    throw new KDException(e.toString());
                }
            }
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        BillList billlist = (BillList)this.getControl("billlistap");
        Map<String, ListField> fieldSet = new LinkedHashMap<>();
        this.getListFields(fieldSet, billlist);
        super.beforeCreateListDataProvider(args);
        // The entity type is set on the list model after the provider is assigned, so the list
        // reads task_billimagemap metadata.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("task_billimagemap");
        IListDataProvider provider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Called once per page; start and limit are passed on to the default provider
                // unchanged, and only the rows it returns are changed.
                DynamicObjectCollection data = super.getData(start, limit);
                if (null != data && data.size() != 0) {

                    StringBuilder errorMsg = new StringBuilder();
                    for (int i = 0; i < data.size(); i++) {
                        DynamicObject dynamicObject = data.get(i);
                        String scanuserid = dynamicObject.getString("scanuserid");
                        try {
                            // Looks up the row's scanuserid as bos_person integration data and
                            // writes the returned name into nextscanuserid.name on that row.
                            Map<String, String> internalData =
                                SysIntegrationServiceHelper.getInternalData(1L, "bos_person", scanuserid, null, null);
                            String nextscanuserName = internalData.get("name");
                            dynamicObject.set("nextscanuserid.name", nextscanuserName);
                        } catch (Exception e) {
                            ImageBilliMageMapListPlugin.log.error(e.getMessage(), e);
                            // Only the first failure adds the message, so three unmatched scanners
                            // on a page still give one notification.
                            if (errorMsg.length() == 0) {
                                errorMsg.append(
                                    ResManager.loadKDString("当前扫描员在EAS系统和苍穹系统中无法匹配", "ImageBilliMageMapListPlugin_5", "bos-ext-ssc", new Object[0]));
                            }

                        }
                    }

                    if (errorMsg.length() > 0) {
                        // The notification is shown after the whole page is processed, and the
                        // rows are returned whether or not a lookup failed.
                        ImageBilliMageMapListPlugin.this.showErrorNotificationMsg(errorMsg.toString());
                    }

                } else {
                    return data;
                }
                return data;
            }

        };

        args.setListDataProvider(provider);
        billlist.getListModel().setDataEntityType(dataEntityType);
    }


    /**
     * Lets the anonymous data provider reach this plugin's view to show a tip.
     */
    private void showErrorNotificationMsg(String msg) {

        this.getView().showTipNotification(msg);
    }
    private void getListFields(Map<String, ListField> fieldSet, Container parentControl) {
        for (Control control : parentControl.getItems()) {
            if (control instanceof ListColumn) {
                ListColumn listColumn = (ListColumn)control;
                if (listColumn.getSeqColType() == SeqColumnType.EntitySeq) {

                }

            } else if (control instanceof Container) {
                // Walks nested containers recursively so that list columns at any depth are
                // visited.
                this.getListFields(fieldSet, (Container)control);
            }
        }

    }
}
