// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plug-in and action id that a child page answers through closedCallBack.
 */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
