// Stand-in for the host platform's CloseCallBack: which plugin of the parent hears that a child form closed, under which action id.
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;
    private Object plugin;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
        this.plugin = plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
