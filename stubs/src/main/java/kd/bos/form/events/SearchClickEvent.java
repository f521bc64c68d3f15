// Stand-in for the host platform's SearchClickEvent: the filter values of a list search ("customfilter" → [{FieldName:[..], Value:[..]}]).
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
