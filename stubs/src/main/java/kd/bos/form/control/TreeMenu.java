// Stand-in for the host platform's TreeMenu: a navigation tree that holds its click listeners (no node is clicked here).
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
