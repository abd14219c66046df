// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
