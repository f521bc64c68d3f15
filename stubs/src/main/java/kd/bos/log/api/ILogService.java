// Stand-in for the host platform's operation log service; the host's one keeps the entries in memory.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addLog(AppLogInfo logInfo);

    /** Host helper: the entries written so far. */
    List<AppLogInfo> getLogs();
}
