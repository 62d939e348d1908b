/*
 * A checked exception for job failures, carrying only a message string.
 */
package oracle.upgrade.autoupgrade.utils.errors;

/**
 * A handled failure of a job. The message starts with the error code when there is one:
 * "ERRORnnnn#detail".
 */
public class AutoUpgException extends Exception {
    private static final long serialVersionUID = 1L;

    public AutoUpgException(String message) {
        super(message);
    }
}
