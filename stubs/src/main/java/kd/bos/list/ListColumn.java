// Stand-in for the Kingdee Cosmic platform, not the platform.
package kd.bos.list;

import kd.bos.form.control.Control;

/**
 * A column of a list.
 */
public class ListColumn extends Control implements IListColumn {

    private boolean hyperlink;
    private SeqColumnType seqColType = SeqColumnType.NotSeq;

    public ListColumn() {
    }

    public ListColumn(String key) {
        super(key);
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public SeqColumnType getSeqColType() {
        return seqColType;
    }
}
