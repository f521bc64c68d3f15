// Stand-in for the host platform's Toolbar: a bar of items whose clicks go to its item-click listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
