// Stand-in for the host platform's ExtendedDataEntitySet: the converted bills and their entry rows, by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    /** The rows held under an entity key (the bill's entity name or an entry name); empty when none. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> rows = byKey.get(entityKey);
        return rows == null ? new ExtendedDataEntity[0] : rows.toArray(new ExtendedDataEntity[0]);
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> rows) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(rows);
    }
}
