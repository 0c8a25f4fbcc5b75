// Stand-in for the host platform's logger: errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
    }

    public void warn(String message, Object... args) {
    }

    public void error(String message, Object... args) {
        System.err.println(name + " ERROR " + message + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }

    public void error(String message, Throwable t) {
        System.err.println(name + " ERROR " + message + ": " + t);
    }

    public void error(Throwable t) {
        System.err.println(name + " ERROR " + t);
    }
}
