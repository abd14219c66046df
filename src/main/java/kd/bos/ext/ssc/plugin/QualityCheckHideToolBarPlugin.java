/*
 * After the form's data is bound, walks the control tree from the root and hides every toolbar it
 * reaches, then hides the "titlepanelflex" panel. The walk descends only through containers, and
 * it hides the control keyed "pagepanel" without descending into it, so toolbars inside that panel
 * are hidden along with the panel rather than one by one.
 */
package kd.bos.ext.ssc.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;

/**
 * 影像质检动态表单隐藏按钮
 */
public class QualityCheckHideToolBarPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideToolBar();
    }

    private void hideToolBar() {
        IFormView iFormView = this.getView();
        Control rootControl = iFormView.getRootControl();
        // The root is wrapped in a one-element list so the recursive walker can treat it like any
        // container's children.
        List<Control> ctrlList = Collections.singletonList(rootControl);
        //遍历所有控件，判断是否是工具栏，如果是绑定控件的visible为 false
        interceptAndHideToolbar(ctrlList);
        //隐藏titlepanelflex面板
        iFormView.setVisible(Boolean.FALSE, new String[]{"titlepanelflex"});
    }

    private void interceptAndHideToolbar(List<Control> ctrlList) {
        // A null or empty item list ends this branch of the recursion.
        if (ctrlList == null || ctrlList.size() == 0) {
            return;
        }
        Iterator<Control> it = ctrlList.iterator();
        while (it.hasNext()){
            Control control = it.next();
            String key = control.getKey();
            //隐藏pagepanel面板
            if ( "pagepanel".equals(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"pagepanel"});
                // The whole panel is now hidden, so its children are skipped.
                continue;
            }
            if (control instanceof Toolbar) {
                this.getView().setVisible(Boolean.FALSE, new String[]{key});
            } else if (control instanceof Container) {
                // Recursion depth follows how deeply containers are nested; controls that are
                // neither toolbars nor containers are left alone.
                interceptAndHideToolbar(((Container)control).getItems());
            }
        }
    }

}
