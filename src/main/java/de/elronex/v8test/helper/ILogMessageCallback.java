package de.elronex.v8test.helper;

/**
 * Interface used as javascript log callback
 */
public interface ILogMessageCallback {
    /**
     * Receives a script message together with a line number.
     */
    void info(String message, int line);

    void log(String message);

    void error(String message);
}
