// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of bill plug-ins.
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
