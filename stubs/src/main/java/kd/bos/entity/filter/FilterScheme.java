// Stand-in for the host platform's saved filter scheme of a list or report filter panel.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private boolean isDefault;

    public FilterScheme() { }
    public FilterScheme(String id, String name, boolean isDefault) { this.id = id; this.name = name; this.isDefault = isDefault; }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isDefault() { return isDefault; }

    @Override
    public String toString() { return name + (isDefault ? "(default)" : ""); }
}
