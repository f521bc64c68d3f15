// Stand-in for the host platform's OperationResult: whether an operation passed, the bills it did and its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public OperationResult(String operateKey) {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    /** The message set by the host, else the failures one a line (null when none). */
    public String getMessage() {
        if (message != null || errors.isEmpty()) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : errors) {
            sb.append(sb.length() > 0 ? "\n" : "").append(e);
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toString() {
        return (success ? "success " + successPkIds : "failed") + (getMessage() == null ? "" : ": " + getMessage());
    }
}
