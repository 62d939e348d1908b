/*
 * An unchecked exception whose message explains the unusable setting to the user.
 */
package oracle.upgrade.autoupgrade.utils.errors;

/**
 * The command line or the configuration cannot be used; the message tells the user why.
 */
public class ConfigurationError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationError(String message) {
        super(message);
    }
}
