// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
