// Stand-in for the platform's log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(Throwable e);
}
