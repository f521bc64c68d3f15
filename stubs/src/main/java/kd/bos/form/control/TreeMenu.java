// Stand-in for the host platform's TreeMenu: a navigation tree whose node clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> treeMenuClickListeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        treeMenuClickListeners.add(listener);
    }
}
