// Stand-in for the form platform's list column: a field of the list with its look.
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListColumn extends AbstractColumnDesc implements IListColumn {

    private String foreColor;
    private boolean hyperlink;

    public ListColumn(String fieldKey) {
        super(fieldKey);
    }

    @Override
    public String getListFieldKey() {
        return getFieldKey();
    }

    @Override
    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
