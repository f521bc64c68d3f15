// Stand-in for the host platform's CommonFilterColumn: a common filter column with its choices, default and (private) selected values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    /** Selected values by field name; read by plugins through reflection. */
    private Map<String, List<Object>> commonFilters = new LinkedHashMap<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public String getDefaultValue() {
        return defaultValues.isEmpty() || defaultValues.get(0) == null ? null : defaultValues.get(0).toString();
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        defaultValues.add(value);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<?> values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<Object>(values);
    }

    public void setDefaultValues(Object... values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /** Host helper: the values selected in this column (null: none yet). */
    public List<Object> getSelectedValues() {
        return commonFilters.get(getFieldName());
    }

    /** Host helper: selects values in this column. */
    public void setSelectedValues(List<Object> values) {
        if (values == null) {
            commonFilters.remove(getFieldName());
        } else {
            commonFilters.put(getFieldName(), values);
        }
    }

    public String toString() {
        return getFieldName() + "{items=" + comboItems + ", default=" + defaultValues + ", selected=" + getSelectedValues() + "}";
    }
}
