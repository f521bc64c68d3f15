// Stand-in for the host platform's Log: writes to standard error.
package kd.bos.logging;

/**
 * Info prints only when system property kd.log is true; errors always print.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message + ": " + e, new Object[0]);
    }

    private void write(String level, String message, Object[] args) {
        String text = String.valueOf(message);
        for (Object a : args) {
            text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
        }
        if (Boolean.getBoolean("kd.log") || "ERROR".equals(level)) {
            System.err.println(level + " " + name + " " + text);
        }
    }
}
