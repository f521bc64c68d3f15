// Stand-in for the host platform's saved filter scheme of a list or report filter panel.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private boolean isDefault;

    public FilterScheme(String id, String name, boolean isDefault) { this.name = name; this.isDefault = isDefault; }

    public boolean isDefault() { return isDefault; }

    @Override
    public String toString() { return name + (isDefault ? "(default)" : ""); }
}
