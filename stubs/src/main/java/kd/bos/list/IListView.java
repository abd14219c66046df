// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * A list page; its selection and refresh go through its BillList "billlistap".
 */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
