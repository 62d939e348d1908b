package oracle.upgrade.commons.errors;

/**
 * A handled failure of the shared helpers (files, queries, status).
 */
public class UpgException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpgException(String message) {
        super(message);
    }
}
