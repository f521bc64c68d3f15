// Stand-in for the host platform's operation log entry.
package kd.bos.log.api;

/**
 * Fields are write-only apart from toString, unlike the platform's entry bean with getters.
 */
public class AppLogInfo {
    private Long userID;
    private Long orgID;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;

    public void setUserID(Long userID) { this.userID = userID; }
    public void setOrgID(Long orgID) { this.orgID = orgID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public void setOpName(String opName) { this.opName = opName; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }

    @Override
    public String toString() {
        return "log[" + bizObjID + " " + opName + ": " + opDescription + ", user " + userID + ", org " + orgID + ", app " + bizAppID + "]";
    }
}
