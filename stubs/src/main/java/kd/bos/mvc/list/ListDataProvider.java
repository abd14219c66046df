// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.list.BillList;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads the rows of its list's entity (the list model's type) that match the list's filter
 * parameter from the store: copies, from start, at most limit of them (limit <= 0: all).
 * A BillList binds the provider it is given.
 */
public class ListDataProvider implements IListDataProvider {

    private BillList billList;

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = new DynamicObjectCollection();
        MainEntityType type = billList == null ? null : billList.getListModel().getDataEntityType();
        if (type == null) {
            return data;
        }
        FilterParameter filter = billList.getFilterParameter();
        List<QFilter> filters = filter == null ? null : filter.getQFilters();
        QFilter[] array = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        List<DynamicObject> rows = DataStore.find(type.getName(), array);
        int from = Math.max(0, start);
        int to = limit > 0 ? Math.min(rows.size(), from + limit) : rows.size();
        for (int i = from; i < to; i++) {
            data.add(rows.get(i));
        }
        return data;
    }
}
