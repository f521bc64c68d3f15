// Stand-in for the host platform's service factory: hands out the host's service implementations.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final ILogService LOG_SERVICE = new MemoryLogService();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ILogService.class) {
            return (T) LOG_SERVICE;
        }
        // Every class but ILogService throws here, unlike the platform's factory, which also
        // serves its other registered services.
        throw new IllegalArgumentException("No host service for " + serviceClass.getName());
    }

    private static class MemoryLogService implements ILogService {
        private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<AppLogInfo>());

        @Override
        public void addLog(AppLogInfo logInfo) {
            logs.add(logInfo);
            System.out.println("[oplog] " + logInfo);
        }

        @Override
        public List<AppLogInfo> getLogs() { return logs; }
    }
}
