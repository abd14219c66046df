// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list;

public enum SeqColumnType {
    NotSeq,
    EntitySeq
}
