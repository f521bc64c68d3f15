// Stand-in for the host platform's DispatchServiceHelper: calls a service that an app's metadata registers, by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;
import kd.bos.host.OperationService;

public class DispatchServiceHelper {
    /** Calls the public method of the class that metadata/app_<appId>.json registers under "services".serviceName. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // cloudId is ignored here and the class is found in app metadata and called in-process by
        // reflection, while the platform dispatches the call to the service registered for that
        // cloud and app.
        JSONObject app = Metadata.get("app_" + appId);
        JSONObject services = app == null ? null : app.getJSONObject("services");
        String cls = services == null ? null : services.getString(serviceName);
        if (cls == null) {
            throw new IllegalArgumentException("no service " + serviceName + " in app " + appId);
        }
        Object[] args = paras == null ? new Object[0] : paras;
        Object service = OperationService.newInstance(cls, Object.class);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " fitting the arguments on " + cls);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        return t == long.class ? Long.class : t == int.class ? Integer.class : t == boolean.class ? Boolean.class
                : t == double.class ? Double.class : t == float.class ? Float.class : t == short.class ? Short.class
                : t == byte.class ? Byte.class : Character.class;
    }
}
