// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

/**
 * The answer target of a confirm; the project passes none.
 */
public class ConfirmCallBackListener {
}
