// Stand-in for the form platform's list column.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setForeColor(String color);

    void setHyperlink(boolean hyperlink);
}
