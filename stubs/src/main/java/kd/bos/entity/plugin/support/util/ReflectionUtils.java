// Stand-in for the host platform's reflection helper.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Method;

public class ReflectionUtils {
    /** The first method of that name declared on the class or a superclass, whatever its access; null if none. */
    public static Method findMethod(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    return m;
                }
            }
        }
        return null;
    }
}
