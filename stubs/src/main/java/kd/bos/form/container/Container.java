// Stand-in for the host platform's Container: a control holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
