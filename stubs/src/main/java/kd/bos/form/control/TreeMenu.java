// Stand-in for the host platform's TreeMenu: a navigation tree whose node clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> treeMenuClickListeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        treeMenuClickListeners.add(listener);
    }

    /** Host helper: a click on a node. */
    public void clickNode(String nodeId, boolean doubleClick) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(treeMenuClickListeners)) {
            if (doubleClick) {
                l.treeMenuDoubleClick(e);
            } else {
                l.treeMenuClick(e);
            }
        }
    }
}
