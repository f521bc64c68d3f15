// Stand-in for the host platform's algo RowMeta: the ordered fields of a DataSet; names match case-insensitively.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the field, or -1 when it is missing and failOnMissing is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failOnMissing) {
                throw new IllegalArgumentException("Field '" + name + "' not found in " + Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
