// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
