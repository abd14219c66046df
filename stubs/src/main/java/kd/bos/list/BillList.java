// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;

/**
 * The list control: its selected rows, its filter, its list model (the entity listed) and its
 * data provider. refresh() reloads its rows through the provider.
 */
public class BillList extends Container {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private FilterParameter filterParameter = new FilterParameter();
    private final ListModel listModel = new ListModel();
    private IListDataProvider listDataProvider;
    private DynamicObjectCollection data = new DynamicObjectCollection();
    private int refreshCount;

    public BillList() {
    }

    public BillList(String key, Control... items) {
        super(key, items);
    }

    /** A copy of the selection. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /** The row the user is on: the last one selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public void clearSelection() {
        selectedRows.clear();
        currentSelectedRow = null;
    }

    /** Host side: replaces the selection by rows of these primary keys. */
    public void selectRows(Object... primaryKeyValues) {
        clearSelection();
        for (Object pk : primaryKeyValues) {
            ListSelectedRow row = new ListSelectedRow(pk);
            selectedRows.add(row);
            currentSelectedRow = row;
        }
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter == null ? new FilterParameter() : filterParameter;
    }

    public ListModel getListModel() {
        return listModel;
    }

    /** The provider set by the host (or a plain ListDataProvider), reading this list's entity and filter. */
    public IListDataProvider getListDataProvider() {
        if (listDataProvider == null) {
            setListDataProvider(new ListDataProvider());
        }
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
        if (listDataProvider instanceof ListDataProvider) {
            ((ListDataProvider) listDataProvider).setBillList(this);
        }
    }

    /** Reloads all rows through the data provider; the selection stays. */
    public void refresh() {
        refreshCount++;
        data = getListDataProvider().getData(0, 0);
    }

    /** The rows loaded by the last refresh. */
    public DynamicObjectCollection getData() {
        return data;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
