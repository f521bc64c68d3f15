// Stand-in for the host platform's ResManager: returns the text itself (one language), formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String LoadKDString(String text, String key) {
        return text;
    }
}
