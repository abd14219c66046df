// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.logging;

public class BizLog {
    private static final Log LOG = LogFactory.getLog("BizLog");

    public static void log(String msg) {
        LOG.info(msg);
    }
}
