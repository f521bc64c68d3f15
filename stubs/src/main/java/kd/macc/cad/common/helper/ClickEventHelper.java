// Stand-in for the cost accounting module's ClickEventHelper: reads a filter column's selected values and drops filters from a list search.
package kd.macc.cad.common.helper;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.util.ReflectionUtils;

public class ClickEventHelper {
    /** The values selected in the column (its private commonFilters map, read by reflection), or null. */
    @SuppressWarnings("unchecked")
    public static Object getSelectValue(Class<?> clazz, CommonFilterColumn column) {
        try {
            Field f = ReflectionUtils.findField(clazz, "commonFilters");
            if (f == null) {
                return null;
            }
            f.setAccessible(true);
            Map<String, List<Object>> map = (Map<String, List<Object>>) f.get(column);
            return map == null ? null : map.get(column.getFieldName());
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Removes the search's custom filter entries on that field. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> custom = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (custom == null) {
            return;
        }
        for (Iterator<Map<String, List<Object>>> it = custom.iterator(); it.hasNext(); ) {
            List<Object> names = it.next().get("FieldName");
            if (names != null && !names.isEmpty() && fieldName.equals(String.valueOf(names.get(0)))) {
                it.remove();
            }
        }
    }
}
