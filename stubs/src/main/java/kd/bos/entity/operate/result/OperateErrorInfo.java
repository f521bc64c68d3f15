// Stand-in for the host platform's OperateErrorInfo: one failure of an operation, tied to a bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final Object pkValue;
    private final String title;
    private final String message;

    public OperateErrorInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String toString() {
        return title == null || title.trim().isEmpty() ? message : title + ": " + message;
    }
}
