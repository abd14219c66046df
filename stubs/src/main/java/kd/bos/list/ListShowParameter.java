// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * What a list page (or an F7 list) is opened with.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    /**
     * lookUp and multiSelect can only be set in this stub; the platform's ListShowParameter also
     * reads them back through isLookUp() and isMultiSelect().
     */
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showTitle = true;
    private boolean isolationOrg = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object selectedRow;
    private Object[] selectedRows;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
