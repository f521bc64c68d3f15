// Stand-in for the host platform's SourceBillReport: how the push of one source bill went.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private boolean success = true;
    private String failMessage;

    public SourceBillReport(Object billId, String billNo) {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void fail(String message) {
        success = false;
        failMessage = message;
    }
}
