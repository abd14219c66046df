// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.workflow.management.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;

/**
 * Base of plug-ins on the workflow approval page; its events do nothing.
 */
public class ApprovalPageTpl extends AbstractFormPlugin {

    public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
    }

    public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
    }
}
