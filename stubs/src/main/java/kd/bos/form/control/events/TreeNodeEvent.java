// Stand-in for the host platform's TreeNodeEvent: the clicked node of a tree.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
    }
}
