/*
 * An unchecked exception with no message that ends start-up normally.
 */
package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Ends the start of the program normally once the requested work is done (e.g. the zip).
 */
public class BootStopRequest extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BootStopRequest() {
        super();
    }
}
