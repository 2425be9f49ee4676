package de.dfki.delight;

/**
 * A problem with the delight configuration or with setting up its backend and handlers.
 */
public class DelightException extends Exception {
    private static final long serialVersionUID = 1L;

    public DelightException(String message) {
        super(message);
    }

    public DelightException(String message, Throwable cause) {
        super(message, cause);
    }
}
