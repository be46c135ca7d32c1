// Stand-in for the form platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Object message);

    void error(String message, Object... args);

    boolean isInfoEnabled();
}
