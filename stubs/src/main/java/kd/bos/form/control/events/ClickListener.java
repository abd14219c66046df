// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form.control.events;

/**
 * Marks a plug-in that listens to control clicks.
 */
public interface ClickListener {
}
