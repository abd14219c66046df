// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * A list page. Its entity id is the parameter's bill form id (else its form id); its root holds
 * a BillList "billlistap" listing that entity, filtered by the parameter's list filter.
 * Selection and refresh go through the BillList that getControl("billlistap") finds.
 */
public class ListView extends FormView implements IListView {

    public static final String BILLLIST_KEY = "billlistap";

    public ListView(String pageId, FormShowParameter formShowParameter) {
        super(pageId, formShowParameter);
        BillList billList = new BillList(BILLLIST_KEY);
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) formShowParameter;
            if (listParameter.getBillFormId() != null) {
                setEntityId(listParameter.getBillFormId());
            }
            billList.setFilterParameter(listParameter.getListFilterParameter());
        }
        if (getEntityId() != null) {
            billList.getListModel().setDataEntityType(EntityMetadataCache.getDataEntityType(getEntityId()));
        }
        getRootControl().getItems().add(billList);
    }

    public BillList getBillList() {
        return getControl(BILLLIST_KEY);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }
}
