// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();
}
