package de.elronex.v8test.helper;

/**
 * Interface used as javascript log callback
 */
public interface ILogMessageCallback {
    /**
     * Receives a script message together with the colour to show it in.
     */
    void info(String message, int color);

    void log(String message);

    void error(String message);
}
