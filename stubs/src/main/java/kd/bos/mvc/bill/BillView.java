// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.mvc.bill;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * A bill page: a form view with a status (set by the host, else the show parameter's).
 */
public class BillView extends FormView {

    private OperationStatus status;

    public BillView(String pageId, FormShowParameter formShowParameter) {
        super(pageId, formShowParameter);
    }

    public OperationStatus getStatus() {
        return status != null ? status : getFormShowParameter().getStatus();
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
