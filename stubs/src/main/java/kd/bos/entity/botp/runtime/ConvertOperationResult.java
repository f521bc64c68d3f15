// Stand-in for the host platform's ConvertOperationResult: the outcome of a push, per source bill and overall.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The overall failure message ("" when none). */
    public String getMessage() {
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The ids of the target bills that were saved. */
    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }
}
