// Stand-in for the host platform's MessageBoxResult: the button a user pressed.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, None
}
