// Stand-in for the host platform's RowMapper: one imported row as read from the import file (the source of QueryImportBasedataEventArgs).
package kd.bos.form.operate.webapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj == null ? new LinkedHashMap<>() : sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
