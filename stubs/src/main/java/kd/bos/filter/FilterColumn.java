// Stand-in for the host platform's FilterColumn: a column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {
    private String fieldName;
    private String caption;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
