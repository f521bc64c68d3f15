// Stand-in for the host platform's FilterField: a field offered to filters, with and without its entry prefix.
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final String fieldName;

    public FilterField(String fullFieldName, String fieldName) {
        this.fullFieldName = fullFieldName;
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
