// Stand-in for the host platform's FilterContainerSearchClickArgs: a search in a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter == null ? new LinkedHashMap<>() : currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The common filter the user changed last: {FieldName:[name], Value:[..]}, or an empty map. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
