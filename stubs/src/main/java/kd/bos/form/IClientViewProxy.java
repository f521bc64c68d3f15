// Stand-in for the host platform's IClientViewProxy: calls sent to controls on the client.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
