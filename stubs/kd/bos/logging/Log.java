/* Stand-in for the platform's logger. */
package kd.bos.logging;

public interface Log {
    /** Logs a warning; each "{}" in msg takes the next argument. */
    void warn(String msg, Object... args);
}
