// Stand-in for the host platform's BasedataItem: a reference value of an imported row to be looked up (entity, field, search text).
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final Object searchValue;

    public BasedataItem(String entityNumber, String fieldKey, Object searchValue) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchValue = searchValue;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getSearchValue() {
        return searchValue;
    }

    public String toString() {
        return fieldKey + "=" + searchValue;
    }
}
